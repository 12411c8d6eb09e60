/*
 * Binds each SwitchTabRow to one shared row layout and routes gestures to a SwitchTouchListener. A
 * tap on the FOOTER row calls createCustomSelected. A tap on any other row calls
 * collectionSelected, and a long press passes its adapter position to collectionLongTouch. The
 * list is held by reference, so the fragment's edits show after a notify.
 */
package com.elnedex.music.switchtab

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemCollectionSelectBinding
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.SwitchTabRow

/**
 * Collection rows with their icons, and the FOOTER row that creates a custom collection.
 */
class SwitchRecyclerAdapter(private val items: List<SwitchTabRow>, private val listener: SwitchTouchListener) :
    RecyclerView.Adapter<SwitchRecyclerAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCollectionSelectBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCollectionSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = items[position]
        val context = holder.itemView.context
        holder.binding.tvName.text = row.displayName
        // A recycled view may still carry a collection row's long-press listener, so the footer
        // clears it.
        if (row.type == RowType.FOOTER) {
            holder.binding.ivIcon.setImageResource(android.R.drawable.ic_input_add)
            holder.itemView.setOnClickListener { listener.createCustomSelected() }
            holder.itemView.setOnLongClickListener(null)
        } else {
            // The icon is looked up by name among the app's drawables at bind time, for example
            // ic_custom for a custom collection.
            holder.binding.ivIcon.setImageResource(context.resources.getIdentifier(row.iconName, "drawable", context.packageName))
            holder.itemView.setOnClickListener { listener.collectionSelected(row) }
            holder.itemView.setOnLongClickListener {
                // Passes the position at the time of the event rather than at bind time. Returning
                // true consumes the long press.
                listener.collectionLongTouch(holder.adapterPosition)
                true
            }
        }
    }
}
