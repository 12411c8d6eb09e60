/*
 * Builds the navigation drawer rows from a fixed list of MenuDrawerRow entries. Each row is drawn
 * as a group header, a plain tappable entry or a footer. getItemViewType maps each row's RowType
 * to a layout resource ID, and onCreateViewHolder inflates the binding for that ID.
 * onBindViewHolder then casts the recycled holder back by the same ID, so the three when blocks
 * must list the same IDs. Taps on plain entries go to the MenuTouchListener with the row's id.
 */
package com.elnedex.music.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.databinding.MenuDrawerFooterBinding
import com.elnedex.music.helper.MenuDrawerRow
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.User

class NavigationDrawerRecyclerAdapter(
    private val items: List<MenuDrawerRow> = emptyList(),
    val listener: MenuTouchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The footer holder reads no row data. It fills its text from the login state and string
     * resources each time it is bound, so a change in login shows only once the footer is bound
     * again.
     */
    inner class FooterViewHolder(private val binding: MenuDrawerFooterBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            // Logged-out users see no user line at all.
            if(User.isLoggedIn()) {
                // Visibility is set back to VISIBLE on purpose, because a recycled footer may have
                // been hidden by an earlier logged-out bind.
                binding.tvUser.visibility = View.VISIBLE
                binding.tvUser.text =
                    itemView.context.getString(R.string.logged_in_as, User.getUser())
            }
            else
                binding.tvUser.visibility = View.GONE

            binding.tvVersion.text = itemView.context.getString(
                R.string.version,
                "8.0.0"
            )
            binding.tvDataProvidedBy.text =
                itemView.context.getString(R.string.data_provided_by)
        }
    }

    inner class HeaderViewHolder(private val binding: ItemGroupHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MenuDrawerRow) {
            // The title is forced visible on every bind, whatever the layout's own default is.
            binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
            binding.tvTitleItemGroupedHeader.text = item.detail
        }
    }

    inner class ListItemViewHolder(private val binding: ItemSimpleTextBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MenuDrawerRow) {
            binding.itemSimpleTextTvTitle.text = item.title
            // The click listener is replaced on each bind, so a recycled view reports the id of
            // the row it now shows, not of the row it showed before.
            itemView.setOnClickListener {
                listener.menuItemSelected(item.id)
            }
        }
    }

    /**
     * viewType is the layout ID returned by getItemViewType. Any ID other than the header or
     * footer layout falls through to a plain text row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.item_group_header -> HeaderViewHolder(
                ItemGroupHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.menu_drawer_footer -> FooterViewHolder(
                MenuDrawerFooterBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> ListItemViewHolder(
                ItemSimpleTextBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }


    override fun getItemCount(): Int = items.size

    /**
     * Any RowType other than HEADER or FOOTER is shown as a plain text row. For example, a FOOTER
     * row yields R.layout.menu_drawer_footer, which onCreateViewHolder maps to FooterViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            RowType.HEADER -> R.layout.item_group_header
            RowType.FOOTER -> R.layout.menu_drawer_footer
            else -> { R.layout.item_simple_text}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on onCreateViewHolder having built the holder for this same view type, so
        // a new type must be added to all three when blocks together.
        when (holder.itemViewType) {
            R.layout.item_group_header -> (holder as HeaderViewHolder).bind(items[position])
            R.layout.menu_drawer_footer -> (holder as FooterViewHolder).bind()
            else ->
                (holder as ListItemViewHolder).bind(items[position])
        }
    }
}
