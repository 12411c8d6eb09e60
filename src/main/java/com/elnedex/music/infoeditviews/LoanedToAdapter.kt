/*
 * Lists contact names as single-choice checkboxes and reports the tapped name to the listener. The
 * checked row is tracked by index in currentSelection. Each click redraws the old and new rows, so
 * the checked state follows that index.
 */
package com.elnedex.music.infoeditviews

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class LoanedToAdapter(val items: List<String>, val listener : LoanedToTouchListener) : RecyclerView.Adapter<LoanedToAdapter.ViewHolder>() {
    /**
     * This is computed once at construction and is -1 when the loaned value matches no name in
     * items.
     */
    private var currentSelection = items.indexOf(workingItem["loaned"].asString())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSingleSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.cbSingleSelect.text = items[position]
        holder.binding.cbSingleSelect.isChecked = currentSelection == position
        holder.binding.cbSingleSelect.setOnClickListener {
            if (currentSelection != position) {
                // The previous row is redrawn unchecked.
                notifyItemChanged(currentSelection)
                currentSelection = position
            }
            // The tapped checkbox has toggled itself; redrawn, it shows checked again.
            notifyItemChanged(position)
            // The name, not the position, goes to the listener, which in LoanedToActivity ends the
            // screen.
            listener.itemSelected(items[position])
        }
    }

    inner class ViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root)
}
