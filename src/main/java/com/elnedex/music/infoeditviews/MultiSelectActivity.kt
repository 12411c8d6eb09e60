/*
 * Shows a checkable list of a field's values and returns the checked ones as a string array. The
 * list merges the field's own values, the values the user added before (kept in Paper storage) and
 * the currently selected values. It is sorted case-insensitively and duplicates are removed. The
 * adapter writes check changes into the shared rows list, and back reads only that list. When the
 * field is addable, the add action saves a new value to storage and inserts it already checked.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityMultiSelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asStringList
import com.elnedex.music.infoeditviews.drilldown.ThirdDrillDownAdapter
import com.elnedex.music.infoeditviews.drilldown.ThirdDrillDownListener
import io.paperdb.Paper

/**
 * Checks any number of the field's values. User-added values are kept under the same Paper key as
 * SingleSelectActivity's. Back returns the checked values (2038).
 */
class MultiSelectActivity : BaseActivity() {

    private lateinit var binding: ActivityMultiSelectBinding
    var fieldItem = FieldItem()
    /**
     * Each CheckRow is both display data and selection state; onBackPressed derives the result
     * only from isChecked here.
     */
    private val rows = mutableListOf<CheckRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_multi_select, fieldItem.fieldName)

        // An absent "value" extra parses as an empty JSON array, so nothing starts checked. For
        // the merge below, values [Rock, Jazz], stored [Jazz, Funk] and selected [Blues] give rows
        // Blues, Funk, Jazz, Rock, with only Blues checked. distinct runs after the sort, so the
        // sorted order holds.
        val selected = ObjectMapper().readValue(intent.getStringExtra("value") ?: "[]", Any::class.java).asStringList()
        // Selected values no longer in the lists are kept so they are not dropped silently.
        (fieldItem.values + userItems() + selected).sortedBy { it.lowercase() }.distinct()
            .forEach { rows.add(CheckRow(RowType.CHECKED_CELL, it, isChecked = selected.contains(it))) }

        binding.rvMultiSelect.layoutManager = LinearLayoutManager(this)
        // The adapter writes each row's checked state back into rows.
        binding.rvMultiSelect.adapter = ThirdDrillDownAdapter(rows, object : ThirdDrillDownListener {
            override fun itemSelected(title: String, isChecked: Boolean) {}
        })
        binding.rvMultiSelect.addDivider()
    }

    /**
     * The key is configType, "_", columnName, "_items". A missing key reads as a new empty list,
     * which is why the !! cannot meet null.
     */
    private fun userItems(): MutableList<String> =
        Paper.book().read<MutableList<String>>(Config.configType + "_" + fieldItem.columnName + "_items", arrayListOf())!!

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The add action exists only for fields marked addable, so addItem is never reached
        // otherwise.
        if (fieldItem.addable) menuInflater.inflate(R.menu.add_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_add) {
            val editText = EditText(this)
            MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setTitle(getString(R.string.title_add_item))
                .setMessage(getString(R.string.message_add_item))
                .setView(editText)
                .setPositiveButton(getString(R.string.button_add)) { _, _ -> addItem(editText.text.toString().trim()) }
                .setNegativeButton(getString(R.string.dialog_cancel)) { dialog, _ -> dialog.cancel() }
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A new value is stored for later use and starts checked.
     */
    private fun addItem(value: String) {
        if (value.isEmpty()) return
        // Duplicates are checked against every row: field values, stored values and kept
        // selections. The match is exact and case-sensitive.
        if (rows.any { it.string == value }) {
            Helper.showSimpleAlert(getString(R.string.title_duplicate), getString(R.string.message_duplicate), this)
            return
        }
        // The stored list is read fresh, appended to and written back whole under the same key
        // that userItems reads.
        val items = userItems()
        items.add(value)
        Paper.book().write(Config.configType + "_" + fieldItem.columnName + "_items", items)
        rows.add(CheckRow(RowType.CHECKED_CELL, value, isChecked = true))
        // Re-sorting can move any row, so the whole list is rebound instead of notifying a single
        // insertion.
        rows.sortBy { it.string.lowercase() }
        binding.rvMultiSelect.adapter!!.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        val i = Intent()
        // The checked values are sent in display order, i.e. case-insensitive alphabetical order.
        i.putExtra("data", rows.filter { it.isChecked }.map { it.string }.toTypedArray())
        i.putExtra("fieldItem", fieldItem)
        i.putExtra("request", 2038)
        setResult(RESULT_OK, i)
        super.onBackPressed()
    }
}
