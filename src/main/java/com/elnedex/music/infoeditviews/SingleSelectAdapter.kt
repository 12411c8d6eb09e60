/*
 * Shows a list of strings as checkboxes and keeps at most one of them checked, starting from the
 * value that workingItem holds for fieldItem's column. The ViewHolders share the adapter's
 * lastChecked view and lastCheckedPos, so a click on another row can uncheck the previous
 * checkbox. Every click reports the clicked position to the SingleSelectTouchListener.
 */
package com.elnedex.music.infoeditviews

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class SingleSelectAdapter(
    private val items: List<String>,
    private val fieldItem: FieldItem,
    private val listener: SingleSelectTouchListener
) : RecyclerView.Adapter<SingleSelectAdapter.ViewHolder>()
{
    /**
     * The checkbox view of the current selection. It is null when nothing is selected or when that
     * view has been reused for another row.
     */
    private var lastChecked: CheckBox?  = null
    /**
     * Adapter position of the current selection. It is kept apart from lastChecked because views
     * are recycled while positions stay.
     */
    private var lastCheckedPos: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSingleSelectRowBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    inner class ViewHolder(
        private val binding: ItemSingleSelectRowBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item : String) {
            binding.cbSingleSelect.setText(item)
            // A row starts checked only when its text equals the stored value for this field.
            binding.cbSingleSelect.isChecked = item == workingItem.get(fieldItem.columnName).asString()
            if(binding.cbSingleSelect.isChecked)
            {
                lastChecked = binding.cbSingleSelect
                lastCheckedPos = adapterPosition
            }
            // A checked row's view reused for an unchecked row no longer stands for the selection.
            else if (lastChecked == binding.cbSingleSelect) lastChecked = null

            binding.cbSingleSelect.setOnClickListener {
                // Example: row 1 is checked and row 3 is clicked, so row 1's view is unchecked and
                // row 3 becomes the selection. A second click on row 3 goes to the else branch,
                // which overrides the checkbox's own toggle.
                if (lastCheckedPos == null || lastCheckedPos != adapterPosition) {
                    lastChecked?.isChecked = false
                    lastChecked = binding.cbSingleSelect
                    lastCheckedPos = adapterPosition
                } else {
                    // Clicking the already selected item keeps it checked
                    binding.cbSingleSelect.isChecked = true
                }
                // Called for both branches, so the listener also hears a repeat click on the
                // current selection.
                listener.itemSelected(adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
