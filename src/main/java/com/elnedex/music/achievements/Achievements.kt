package com.elnedex.music.achievements

import android.app.Activity
import android.view.View
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.google.android.material.snackbar.Snackbar
import io.paperdb.Paper

/**
 * The achievements and their earned flags, kept by id in the "achievements" Paper book (which also
 * holds MainActivity's launchCount). Each one shows its banner only the first time it is earned.
 */
object Achievements {
    class Achievement(val id: String, val title: String, val detail: String)

    private const val BOOK = "achievements"
    private val itemSteps = listOf(10 to "Collector", 25 to "Serious Collector", 50 to "Curator", 100 to "Archivist")
    private val wishlistSteps = listOf(10 to "Wishful Thinking", 25 to "Dreamer")

    val all: List<Achievement> = listOf(
        Achievement("opened_25_times", "Regular", "Open the app 25 times."),
        Achievement("read_faq", "Studious", "Read the FAQ."),
        Achievement("used_filter", "Picky", "Filter your list."),
        Achievement("used_secondary_sort", "Organiser", "Sort your list with a secondary sort."),
        Achievement("themes_viewed", "Decorator", "Look at the themes in Settings."),
        Achievement("title_format_viewed", "Tidy Titles", "Look at the title format in Settings."),
        Achievement("liked_on_facebook", "Friendly", "Like us on Facebook."),
        Achievement("followed_on_twitter", "Follower", "Follow us on Twitter.")
    ) + itemSteps.map { (count, title) -> Achievement("saved_${count}_items", title, "Save $count items to your collection.") } +
        wishlistSteps.map { (count, title) -> Achievement("saved_${count}_wishlist_items", title, "Save $count items to your wishlist.") }

    /** The highest collection-size achievement the stored count reaches, or "" below the first step. */
    val savedItemsAchievement: String
        get() = itemSteps.lastOrNull { it.first <= CollectionData.getCollectionCount() }?.let { "saved_${it.first}_items" } ?: ""

    val savedWishlistItemsAchievement: String
        get() = wishlistSteps.lastOrNull { it.first <= CollectionData.getWishlist().size }?.let { "saved_${it.first}_wishlist_items" } ?: ""

    fun isEarned(id: String): Boolean = Paper.book(BOOK).read(id, false) == true

    /** Marks a known id earned and shows its banner; unknown or already earned ids do nothing. */
    fun showAchievementBanner(id: String, activity: Activity) {
        val achievement = all.firstOrNull { it.id == id } ?: return
        if (isEarned(id)) return
        Paper.book(BOOK).write(id, true)
        activity.runOnUiThread {
            Snackbar.make(activity.findViewById<View>(android.R.id.content), "Achievement Unlocked: ${achievement.title}", Snackbar.LENGTH_LONG).show()
        }
    }

    /** A settings screen was opened; its key is also its achievement id. */
    fun setSettingsItemViewed(key: String, activity: Activity) = showAchievementBanner(key, activity)

    /** True when the current list's sort has a secondary entry. */
    fun usedSort(): Boolean = Config.getSort(CollectionData.isWishlist).size > 1
}
