package com.elnedex.music.helper

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** Base of every screen: applies the chosen theme and sets up the screen's own toolbar. */
open class BaseActivity : AppCompatActivity() {
    // The theme this screen was created with; a screen resumed under another one is recreated in it.
    private var createdThemeId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        createdThemeId = Config.themeId
        setTheme(createdThemeId)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (createdThemeId != Config.themeId) recreate()
    }

    fun setupToolbar(toolbarId: Int, mainTitle: String = "") {
        setSupportActionBar(findViewById<Toolbar>(toolbarId))
        supportActionBar?.title = mainTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    // Up goes through onBackPressed, so screens that set their result there also do it for Up.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
