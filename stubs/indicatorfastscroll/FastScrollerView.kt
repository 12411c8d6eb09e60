// Stand-in for Reddit's indicator-fast-scroll library (com.reddit:indicator-fast-scroll): a working
// vertical letter index beside a RecyclerView, written from FilterItemSelectActivity's calls.
package com.reddit.indicatorfastscroll

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The library also has an Icon kind of indicator besides Text. This stub has only Text, and its
 * rebuild casts every indicator to Text.
 */
sealed class FastScrollItemIndicator {
    data class Text(val text: String) : FastScrollItemIndicator()
}

class FastScrollerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ItemIndicatorSelectedCallback {
        fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int)
    }

    val itemIndicatorSelectedCallbacks: MutableList<ItemIndicatorSelectedCallback> = mutableListOf()

    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var getItemIndicator: (Int) -> FastScrollItemIndicator? = { null }
    /** Each shown indicator with the first adapter position that gives it. */
    private var indicators: List<Pair<FastScrollItemIndicator, Int>> = emptyList()
    private var lastSelected = -1

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = rebuild()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = rebuild()
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    fun setupWithRecyclerView(recyclerView: RecyclerView, getItemIndicator: (Int) -> FastScrollItemIndicator?) {
        this.recyclerView = recyclerView
        this.getItemIndicator = getItemIndicator
        attach(recyclerView.adapter)
        // The adapter may be set (or replaced) after this call; setting one lays the list out again.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            post { if (recyclerView.adapter !== adapter) attach(recyclerView.adapter) }
        }
    }

    private fun attach(newAdapter: RecyclerView.Adapter<*>?) {
        adapter?.unregisterAdapterDataObserver(observer)
        adapter = newAdapter
        newAdapter?.registerAdapterDataObserver(observer)
        rebuild()
    }

    private fun rebuild() {
        val firstPositions = LinkedHashMap<FastScrollItemIndicator, Int>()
        for (position in 0 until (adapter?.itemCount ?: 0)) {
            getItemIndicator(position)?.let { firstPositions.putIfAbsent(it, position) }
        }
        indicators = firstPositions.toList()
        removeAllViews()
        indicators.forEachIndexed { i, (indicator, _) ->
            addView(TextView(context).apply {
                text = (indicator as FastScrollItemIndicator.Text).text
                gravity = Gravity.CENTER
                setPadding(8, 2, 8, 2)
                setOnClickListener { select(i) }
            })
        }
    }

    private fun select(index: Int) {
        val (indicator, position) = indicators[index]
        val view = getChildAt(index)
        recyclerView?.scrollToPosition(position)
        itemIndicatorSelectedCallbacks.forEach { it.onItemIndicatorSelected(indicator, (view.top + view.bottom) / 2, position) }
    }

    // Touches go to this view, not to the letters, so a drag runs along the index.
    override fun onInterceptTouchEvent(ev: MotionEvent) = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (indicators.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val index = (0 until childCount).firstOrNull { event.y < getChildAt(it).bottom } ?: (childCount - 1)
                if (index != lastSelected) select(index)
                lastSelected = index
            }
            else -> lastSelected = -1
        }
        return true
    }
}
