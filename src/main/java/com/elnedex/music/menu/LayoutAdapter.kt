/*
 * Binds layout names to checkbox rows that behave as a single choice. Each bind checks the row
 * whose name equals Config.collectionLayout. Two fields remember the last checked box and its
 * position, so a click on another row unchecks the previous box. Every click is passed to the
 * listener with the row's adapter position.
 */
package com.elnedex.music.menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.Config

class LayoutAdapter(
    val items: List<String>,
    val listener: LayoutTouchListener
) : RecyclerView.Adapter<LayoutAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Checkbox view and adapter position of the checked row; both stay null until a bind finds a
     * match or a row is clicked.
     */
    private var lastChecked: CheckBox? = null
    private var lastCheckedPos: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSingleSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.cbSingleSelect.text = items[position]

        // Checked state is recomputed from Config on every bind, so a reused row view does not
        // keep an earlier row's check.
        holder.binding.cbSingleSelect.isChecked = items[position] == Config.collectionLayout
        if (holder.binding.cbSingleSelect.isChecked) {
            lastChecked = holder.binding.cbSingleSelect
            lastCheckedPos = holder.adapterPosition
        }

        holder.binding.cbSingleSelect.setOnClickListener {
            // A click has already toggled the box. On a new row, the old box is cleared. On the
            // current row, the else branch re-checks it, so the choice can't be emptied.
            if (lastCheckedPos == null || lastCheckedPos != holder.adapterPosition) {//If selecting new row.
                lastChecked?.isChecked = false
                lastChecked = holder.binding.cbSingleSelect//Save reference to last checked in selected variable.
                lastCheckedPos = holder.adapterPosition
            } else {//If already checked.
                holder.binding.cbSingleSelect.isChecked = true
            }
            listener.itemSelected(holder.adapterPosition)
        }
    }

}
