/*
 * Builds the Switch tab's list from Config.allConfigs and forwards its taps. A tap on a collection
 * asks the host activity to switch, and a long press on a custom collection offers deletion. The
 * footer row opens CustomTitleActivity. loadRows refills the one mutable rows list that the
 * adapter also holds, so clearing it and notifying refreshes the screen without a new adapter.
 * deleteCustom first switches away from the current collection, then removes the config and the
 * database file, then reloads.
 */
package com.elnedex.music.switchtab

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.databinding.FragmentSwitchBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.SwitchTabRow
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString

/**
 * The Switch tab: every collection not hidden in the switch-tab settings, then a row to create a
 * custom collection. The switch itself is done by the activity.
 */
class SwitchFragment : Fragment() {

    /**
     * The host activity must implement this, because performSwitch casts activity to it.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun switchCollection(collectionName: String, iconName: String)
        fun customCollectionNameChanged(newName: String)
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no view after the
     * view is gone.
     */
    private var binding: FragmentSwitchBinding? = null
    /**
     * The adapter holds this same list by reference, so positions it reports index straight into
     * it.
     */
    private val rows = mutableListOf<SwitchTabRow>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSwitchBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadRows()
        with(binding!!.rvSwitch) {
            layoutManager = LinearLayoutManager(requireContext())
            addDivider()
            adapter = SwitchRecyclerAdapter(rows, object : SwitchTouchListener {
                override fun collectionSelected(switchRow: SwitchTabRow) = performSwitch(switchRow.displayName, switchRow.iconName)

                override fun collectionLongTouch(position: Int) {
                    val row = rows[position]
                    // Only custom collections can be deleted.
                    if (!row.isCustom) return
                    Helper.showDialog("Delete Collection", "Delete \"${row.displayName}\" and all of its items on this device?",
                        "Delete", "Cancel", requireContext()) { confirm -> if (confirm) deleteCustom(row.displayName) }
                }

                override fun createCustomSelected() {
                    startActivity(Intent(requireContext(), CustomTitleActivity::class.java))
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun loadRows() {
        rows.clear()
        // A collection is left out when its display name is in hiddenSwitchItems. Each icon name
        // is ic_ plus the table prefix, and a prefix of custom marks the row as deletable.
        Config.allConfigs.filter { it["display_name"].asString() !in Config.hiddenSwitchItems }.forEach {
            val prefix = it["table_prefix"].asString()
            rows.add(SwitchTabRow(RowType.IMAGE_CELL, it["display_name"].asString(), "ic_$prefix", prefix == "custom"))
        }
        // Sorting happens before the footer is appended, so the footer always stays last.
        rows.sortBy { it.displayName }
        rows.add(SwitchTabRow(RowType.FOOTER, "Create Custom Collection"))
        // Notifies only when the view and its adapter exist. On the first load from onViewCreated
        // the adapter is not set yet, so nothing happens.
        binding?.rvSwitch?.adapter?.notifyDataSetChanged()
    }

    /**
     * Deletes a custom collection and its database file; when it is the current one, another
     * collection is switched to first, which also closes its database.
     */
    private fun deleteCustom(name: String) {
        val context = requireContext()
        // When the collection being deleted is the current one, the first other collection row in
        // sorted order is switched to. If no other row exists, no switch is made.
        if (name == Config.getDisplayName()) {
            rows.firstOrNull { it.type == RowType.IMAGE_CELL && it.displayName != name }?.let { performSwitch(it.displayName, it.iconName) }
        }
        Config.deleteCustomConfig(name)
        // The file name is the display name plus _db, with slashes turned into dashes. For
        // example, a collection named A/B uses A-B_db.
        context.getDatabasePath("${name}_db".replace("/", "-")).delete()
        // Rebuilds the rows from Config, so the deleted collection's row disappears.
        loadRows()
    }

    /**
     * A host activity that doesn't implement the listener makes this cast throw
     * ClassCastException.
     */
    fun performSwitch(collectionName: String, iconName: String) {
        (activity as OnFragmentInteractionListener).switchCollection(collectionName, iconName)
    }
}
