/*
 * Lets the user tick which formats apply to one already-chosen language of a field, such as the
 * formats offered for "en". The field's stored list of language/format maps is read from the
 * shared workingItem, and a row is pre-checked when some map pairs the selected language with that
 * row's format. Each tap edits a local copy of the list. The copy replaces the workingItem entry
 * only when back is pressed.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityThirdDrillDownBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class ThirdDrillDownActivity: BaseActivity(){

    private lateinit var binding: ActivityThirdDrillDownBinding
    var fieldItem = FieldItem()
    var selectedLanguage: String = ""
    var currentItems = mutableListOf<Map<String, Any>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityThirdDrillDownBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The caller must pass a FieldItem under "fieldItem"; if it is absent, the cast to a
        // non-null type throws.
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_third_drill_down, fieldItem.fieldName)

        selectedLanguage = intent.extras?.getString("selected_item", "") ?: ""
        // Copied to a mutable list so taps change only this copy until onBackPressed commits it.
        currentItems = workingItem[fieldItem.columnName].asMapList().toMutableList()

        // For example, entries [{en, CD}, {de, LP}] with selectedLanguage "en" give [CD], so only
        // the CD row starts checked.
        val currentAssocFormats = currentItems.filter { it["language"].asString() == selectedLanguage }.map { it["format"].asString() }

        val checkRows = fieldItem.values0.map { CheckRow(RowType.CHECKED_CELL, it, isChecked = currentAssocFormats.contains(it)) }

        binding.rvThirdDrillDown.layoutManager = LinearLayoutManager(this)
        binding.rvThirdDrillDown.adapter = ThirdDrillDownAdapter(checkRows, object : ThirdDrillDownListener{
            override fun itemSelected(title: String, isChecked: Boolean) {
                // Replace any existing entry for this language/format pair
                val index = currentItems.indexOfFirst { it["language"].asString() == selectedLanguage && it["format"].asString() == title }
                if (index != -1) {
                    currentItems.removeAt(index)
                }
                if (isChecked) {
                    currentItems.add(mutableMapOf("language" to selectedLanguage, "format" to title))
                }
                // Marks the screen as changed on any tap, including one that restores the original
                // state; no data is attached.
                setResult(Activity.RESULT_OK)

            }
        })
        binding.rvThirdDrillDown.addDivider()

    }

    override fun onBackPressed() {
        workingItem[fieldItem.columnName] = currentItems
        super.onBackPressed()
    }
}
