/*
 * Shows CollectionRow items in a RecyclerView as a grid or a list, following
 * Config.collectionLayout. setupLayout builds a fresh CollectionRecyclerAdapter and layout
 * manager, then calls reloadCollection. reloadCollection pulls rows from displayItems, toggles the
 * empty label and reports to the host through listUpdated; subclasses override these two hooks to
 * show other rows. Tapping a row sets the shared workingItem and opens ItemInfoActivity. While the
 * fragment is resumed and Shake to Select is on, an accelerometer listener picks a random item row
 * on a strong shake.
 */
package com.elnedex.music.main

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.databinding.FragmentCollectionBinding
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.CollectionRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.setVisible
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.ItemInfoActivity
import kotlin.math.sqrt

/**
 * The collection tab. WishlistFragment reuses it over the wishlist rows.
 */
open class MainFragment : Fragment() {
    /**
     * Nulled in onDestroyView; setupLayout and reloadCollection return early while it is null.
     */
    private var binding: FragmentCollectionBinding? = null
    private var adapter: CollectionRecyclerAdapter? = null

    // A tap or long press opens the item's info screen, which reports back to MainActivity itself.
    private val touchListener = object : MainTouchListener {
        override fun itemSelected(position: Int) {
            // Looks up the full item by the row's id; the position must be an item row, since
            // headers take no clicks and the shake listener skips them.
            workingItem = CollectionData.getItem(adapter!!.items[position].itemId)!!
            startActivity(Intent(requireContext(), ItemInfoActivity::class.java))
        }

        override fun itemLongTouched(position: Int) = itemSelected(position)
    }

    // With Shake to Select on, a shake (over 2.7 g) opens a random item of the list as a tap would;
    // listening stops there, so one shake opens one screen.
    private val shakeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            // Divides the acceleration magnitude by gravity, so at rest the ratio is about 1.0,
            // and only about 2.7 × 9.81 ≈ 26.5 m/s² or more passes.
            if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH < 2.7f) return
            val items = adapter?.items ?: return
            // Header rows are excluded, so a random pick always maps to an item.
            val positions = items.indices.filter { items[it].rowType != RowType.HEADER }
            if (positions.isEmpty()) return
            // onResume registers the listener again when the user comes back.
            sensorManager().unregisterListener(this)
            touchListener.itemSelected(positions.random())
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Needs an attached context, because requireContext throws otherwise.
     */
    private fun sensorManager() = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * The base version shows CollectionData's display items.
     */
    protected open fun displayItems(): List<CollectionRow> = CollectionData.getDisplayItems()

    protected open fun listUpdated() {
        val listener = activity as CollectionFragmentListener
        listener.collectionUpdated()
        // The host activity must implement CollectionFragmentListener or the cast throws. Once the
        // count reaches 25, every refresh asks for the achievement; 24 items do not trigger it.
        if (CollectionData.getCollectionCount() >= 25) listener.showAchievement()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCollectionBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayout()
    }

    override fun onResume() {
        super.onResume()
        // Registers on each resume while the setting is on, and onPause unregisters, so shakes
        // count only while this tab is in front.
        if (Config.shakeToSelect) sensorManager().registerListener(shakeListener, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorManager().unregisterListener(shakeListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Applies Config.collectionLayout and redraws the list.
     */
    fun setupLayout() {
        val rv = binding?.rvCollection ?: return
        val newAdapter = CollectionRecyclerAdapter(emptyList(), Config.collectionLayout, touchListener)
        // Old decorations are cleared first, so switching back to a list does not stack a second
        // divider and the grid shows none.
        while (rv.itemDecorationCount > 0) rv.removeItemDecorationAt(0)
        if (Config.collectionLayout == "Grid") {
            // Three columns per row.
            rv.layoutManager = GridLayoutManager(requireContext(), 3).apply {
                // Header rows span the whole row.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Reads newAdapter's current items, which reloadCollection replaces. A header
                    // takes all 3 spans, so after two cells it starts a new row.
                    override fun getSpanSize(position: Int) = if (newAdapter.items[position].rowType == RowType.HEADER) 3 else 1
                }
            }
        } else {
            rv.layoutManager = LinearLayoutManager(requireContext())
            rv.addDivider()
        }
        rv.adapter = newAdapter
        // Kept in the field so reloadCollection and the listeners use the same adapter that the
        // view shows.
        adapter = newAdapter
        // Passing true scrolls to the top after the layout change.
        reloadCollection(true)
    }

    /**
     * Redraws the rows; does nothing while the fragment has no view.
     */
    fun reloadCollection(scrollToTop: Boolean) {
        val binding = binding ?: return
        val items = displayItems()
        adapter?.items = items
        // Rebinds every row, since the new list may differ in any way.
        adapter?.notifyDataSetChanged()
        if (scrollToTop) binding.rvCollection.scrollToPosition(0)
        // The empty label shows when no item row exists, even if headers do.
        binding.tvEmpty.setVisible(items.none { it.rowType != RowType.HEADER })
        listUpdated()
    }
}
