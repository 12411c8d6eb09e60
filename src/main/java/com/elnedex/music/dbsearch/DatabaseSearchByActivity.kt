/*
 * Shows the database fields marked searchable as a single-choice list. Choosing one stores its
 * column name in Config.dbSearchBy and returns to the caller with a request extra of 2015. The
 * nested adapter checks the row whose column matches the current Config.dbSearchBy. It keeps a
 * reference to the last checked box, so a new choice unchecks the old one before the listener
 * runs.
 */
package com.elnedex.music.dbsearch

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityDatabaseSearchByBinding
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem

class DatabaseSearchByActivity : BaseActivity() {

    private lateinit var binding: ActivityDatabaseSearchByBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDatabaseSearchByBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_search_by, "Search By")

        val list = Config.fieldItems.filter {
            it.dbSearchable
        }

        binding.dbSearchByRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@DatabaseSearchByActivity)
            // The listener closes over the same filtered list the adapter shows, so a position
            // from the adapter indexes the matching field.
            adapter = DatabaseSearchByAdapter(list, object:DatabaseSearchByListener {
                override fun itemSelected(position: Int) {
                    Config.dbSearchBy = list[position].columnName
                    val intent = Intent().apply {
                        putExtra("request", 2015)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })
        }
    }

    class DatabaseSearchByAdapter(
            private var items: List<FieldItem>,
            private var listener: DatabaseSearchByListener
    ): RecyclerView.Adapter<DatabaseSearchByAdapter.CheckedCellViewHolder>() {
        /**
         * Together these track the checked box and its adapter position so that only one row stays
         * checked. Both stay null until a bound row matches or a row is tapped.
         */
        private var lastChecked: CheckBox? = null
        private var lastCheckedPos: Int? = null

        inner class CheckedCellViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckedCellViewHolder {
            return CheckedCellViewHolder(
                    ItemSingleSelectRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent, false)
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: CheckedCellViewHolder, position: Int) {
            onBindCheckedCell(holder, items[position])
        }

        private fun onBindCheckedCell(holder: CheckedCellViewHolder, item: FieldItem?) {
            item?.let {
                holder.binding.cbSingleSelect.text = item.fieldName
                // Checked state is recomputed on each bind from Config.dbSearchBy, so recycled
                // views do not carry a stale check.
                holder.binding.cbSingleSelect.isChecked = item.columnName == Config.dbSearchBy
                if (holder.binding.cbSingleSelect.isChecked) {
                    lastChecked = holder.binding.cbSingleSelect
                    lastCheckedPos = holder.adapterPosition
                }
            }
            holder.binding.cbSingleSelect.setOnClickListener {
                // Tapping a different row clears the old box and records the new one. Tapping the
                // row that is already checked would toggle it off, so the else branch sets it
                // checked again.
                if (lastCheckedPos == null || lastCheckedPos != holder.adapterPosition) {
                    lastChecked?.isChecked = false
                    lastChecked = holder.binding.cbSingleSelect
                    lastCheckedPos = holder.adapterPosition
                }
                else {
                    holder.binding.cbSingleSelect.isChecked = true
                }

                // The listener is told of every tap, including a repeat of the current choice.
                listener.itemSelected(holder.adapterPosition)
            }
        }
    }
}
