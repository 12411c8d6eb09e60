/*
 * Lets the user choose which configs show as switch items. It lists the display name of each
 * config whose table_prefix is not "custom", and every tap moves that name into or out of
 * Config.hiddenSwitchItems. The adapter checks a box when its name is not in that list, so checked
 * boxes mark the visible items.
 */
package com.elnedex.music.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySwitchTabSettingsBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString

class SwitchTabSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivitySwitchTabSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySwitchTabSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_edit_switch_tab, getString(R.string.toolbar_edit_switch_tab))

        // sorted() uses plain String ordering, which is case-sensitive, so "Zebra" comes before
        // "apple".
        val displayNames: List<String> = Config.allConfigs
            .filter { it["table_prefix"].asString() != "custom" }
            .map { it["display_name"].asString() }
            .sorted()
        // The list is read once and then changed in place; each tap writes the whole list back so
        // Config always holds the latest state.
        val hiddenItems: MutableList<String> = Config.hiddenSwitchItems

        val rv = binding.rvSwitchTabSettings
        rv.addDivider()
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = SwitchTabSettingsAdapter(displayNames, object: SwitchTabSettingsTouchListener {
            override fun itemSelected(name: String) {
                // A name is added only when it is absent, so it appears at most once, and tapping
                // it twice restores the starting state.
                if (hiddenItems.contains(name)) hiddenItems.remove(name)
                else hiddenItems.add(name)
                Config.hiddenSwitchItems = hiddenItems
            }
        })
    }
}
