// Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation): a working bottom
// tab bar written from its callers in MainActivity. Tabs show icon, title and badge; the selected
// tab is tinted.
package com.aurelhubert.ahbottomnavigation

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat

class AHBottomNavigation(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface OnTabSelectedListener {
        fun onTabSelected(position: Int, wasSelected: Boolean): Boolean
    }

    enum class TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW }

    private val items = mutableListOf<AHBottomNavigationItem>()
    private val notifications = mutableMapOf<Int, String>()
    private var listener: OnTabSelectedListener? = null
    private var titleState = TitleState.SHOW_WHEN_ACTIVE
    private var current = 0

    val itemsCount: Int get() = items.size

    /** Setting it selects that tab and tells the listener, as a tap does. */
    var currentItem: Int
        get() = current
        set(value) = select(value)

    init {
        orientation = HORIZONTAL
        if (background == null) setBackgroundColor(Color.WHITE)
    }

    fun addItem(item: AHBottomNavigationItem) { items += item; refresh() }

    fun removeItemAtIndex(index: Int) {
        if (index !in items.indices) return
        items.removeAt(index)
        notifications.remove(index)
        // Removing the selected tab selects the first one, as a tap does.
        if (current == index || current >= items.size) select(0) else refresh()
    }

    fun getItem(position: Int): AHBottomNavigationItem = items[position]

    fun setTitleState(state: TitleState) { titleState = state }

    fun setOnTabSelectedListener(l: OnTabSelectedListener) { listener = l }

    /** An empty title clears the badge. */
    fun setNotification(title: String, itemPosition: Int) { notifications[itemPosition] = title; refresh() }

    /**
     * The library's OnTabSelectedListener is asked before the tab changes, and a false return
     * keeps the old tab selected. This stub instead selects and redraws first, then calls the
     * listener and ignores what it returns.
     */
    private fun select(position: Int) {
        if (position !in items.indices) return
        val wasSelected = position == current
        current = position
        refresh()
        listener?.onTabSelected(position, wasSelected)
    }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun accentColor(item: AHBottomNavigationItem): Int {
        if (item.colorRes != 0) return ContextCompat.getColor(context, item.colorRes)
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true)) tv.data else Color.BLUE
    }

    /** Redraws every tab from the items, badges, title state and selection. */
    fun refresh() {
        removeAllViews()
        items.forEachIndexed { i, item ->
            val color = if (i == current) accentColor(item) else Color.GRAY
            val icon = ImageView(context).apply {
                setImageDrawable(item.getDrawable(context))
                setColorFilter(color)
            }
            val badgeText = notifications[i].orEmpty()
            val badge = TextView(context).apply {
                text = badgeText
                textSize = 10f
                setTextColor(Color.WHITE)
                setPadding(dp(4), 0, dp(4), 0)
                background = GradientDrawable().apply { setColor(Color.RED); cornerRadius = dp(8).toFloat() }
                visibility = if (badgeText.isEmpty()) GONE else VISIBLE
            }
            val frame = FrameLayout(context).apply {
                addView(icon, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER).apply { setMargins(dp(8), dp(4), dp(8), 0) })
                addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            }
            val title = TextView(context).apply {
                text = item.getTitle(context)
                textSize = 12f
                setTextColor(color)
                gravity = Gravity.CENTER
                visibility = if (titleState == TitleState.ALWAYS_SHOW || i == current) VISIBLE else GONE
            }
            val tab = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(frame)
                addView(title)
                setOnClickListener { select(i) }
            }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}

/** A tab: resource ids from the constructor, or a title and drawable read from a menu by the adapter. */
class AHBottomNavigationItem(@StringRes private val titleRes: Int, @DrawableRes private var drawableRes: Int, @ColorRes val colorRes: Int) {
    private var title: String? = null
    private var drawable: Drawable? = null

    internal constructor(title: String, drawable: Drawable?) : this(0, 0, 0) {
        this.title = title
        this.drawable = drawable
    }

    fun setTitle(title: String) { this.title = title }

    fun setDrawable(@DrawableRes drawableRes: Int) { this.drawableRes = drawableRes; drawable = null }

    internal fun getTitle(context: Context): String = title ?: if (titleRes != 0) context.getString(titleRes) else ""

    internal fun getDrawable(context: Context): Drawable? =
        drawable ?: if (drawableRes != 0) AppCompatResources.getDrawable(context, drawableRes) else null
}

/** Reads a menu resource's items (title and icon) and adds one tab per item. */
class AHBottomNavigationAdapter(private val activity: Activity, @MenuRes private val menuRes: Int) {
    fun setupWithBottomNavigation(nav: AHBottomNavigation) {
        val menu = MenuBuilder(activity)
        activity.menuInflater.inflate(menuRes, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            nav.addItem(AHBottomNavigationItem(item.title.toString(), item.icon))
        }
    }
}
