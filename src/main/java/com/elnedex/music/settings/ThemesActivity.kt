/*
 * Shows a fixed list of seven colour theme names and applies the one the user picks. A pick stores
 * the name in Config.currentTheme, sets the theme from Config.themeId and recreates the activity
 * so its views are built again under that theme. Opening the screen also records it through
 * Achievements with the key "themes_viewed".
 */
package com.elnedex.music.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.databinding.ActivityThemeBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.addDivider

class ThemesActivity: BaseActivity() {

    private lateinit var binding: ActivityThemeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityThemeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_themes, getString(R.string.toolbar_themes))

        Achievements.setSettingsItemViewed("themes_viewed", this)

        val items = listOf("Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink")

        val rv = binding.rvTheme
        rv.addDivider()
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = ThemesAdapter(items, object : ThemesTouchListener {
            override fun itemSelected(position: Int) {
                // The position comes from ThemesAdapter, which is given this same items list, so
                // it indexes the tapped name.
                Config.currentTheme = items[position]
                setTheme(Config.themeId)
                recreate()
            }
        })
    }
}
