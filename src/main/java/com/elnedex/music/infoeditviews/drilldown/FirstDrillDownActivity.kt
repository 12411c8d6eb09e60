/*
 * Shows the entries stored in workingItem under the field's column as rows grouped by language,
 * each group a header followed by one row per format. Long-pressing a format row asks for
 * confirmation and then removes the matching entries from workingItem. The edit menu item opens
 * SecondDrillDownActivity, and when that screen returns RESULT_OK the list is rebuilt from
 * workingItem. A rebuild clears and refills the same listItems list that the adapter holds, then
 * notifies the adapter.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFirstDrillDownBinding
import com.elnedex.music.helper.AudioRow
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class FirstDrillDownActivity : BaseActivity() {

    /**
     * Shared by reference with FirstDrillDownAdapter, so it must be changed in place and never
     * reassigned.
     */
    var listItems : MutableList<AudioRow> = mutableListOf()
    private lateinit var binding: ActivityFirstDrillDownBinding
    var fieldItem: FieldItem = FieldItem()
    private val startForResult = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Rebuilds from workingItem, so the rows match whatever it now holds.
            updateListItems()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFirstDrillDownBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The starting intent must carry "fieldItem"; the non-null cast throws if it is absent.
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_first_drill_down, fieldItem.fieldName)
        createListItems()
        val rv = binding.rvFirstDrillDown
        val listener = object : FirstDrillDownTouchListener {
            override fun itemLongTouched(item: AudioRow) {
                Helper.showDialog(getString(R.string.item_search_delete_dialog_title),
                    getString(R.string.item_search_delete_dialog_message),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    this@FirstDrillDownActivity
                ) { deleteYes ->
                    if (deleteYes) {
                        val value = workingItem[fieldItem.columnName].asMapList().toMutableList()
                        // Removes every entry whose language and format both match the pressed
                        // row, so duplicate entries go together.
                        value.removeIf { it["language"].asString() == item.language && it["format"].asString() == item.format }
                        // Writing the new list back to workingItem is what the following rebuild
                        // reads.
                        workingItem[fieldItem.columnName] = value
                        updateListItems()
                    }
                }
            }
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = FirstDrillDownAdapter(listItems, listener)
        rv.addDivider()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.first_drill_down_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit -> {
                startForResult.launch(Intent(this, SecondDrillDownActivity::class.java).apply {
                    putExtra("fieldItem", fieldItem)
                })
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun createListItems() {
        val allItems = workingItem[fieldItem.columnName].asMapList()
        // Example: entries (en, mp3), (de, flac), (en, aac) give rows de, flac, en, mp3, aac;
        // groups are sorted by language, and formats keep their stored order.
        val headerItems = allItems.map { it["language"].asString() }.distinct().sorted()
        headerItems.forEach { header ->
            listItems.add(AudioRow(type = RowType.HEADER, language = header))
            val languageItems = allItems.filter { it["language"].asString() == header }
            languageItems.forEach { item ->
                listItems.add(AudioRow(type = RowType.STRING_CELL, language = header, format = item["format"].asString()))
            }
        }
    }

    fun updateListItems(){
        listItems.clear()
        createListItems()
        // A full refresh is used since a rebuild can change any row.
        binding.rvFirstDrillDown.adapter!!.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The result must be set before super finishes the activity, so the caller always sees
        // RESULT_OK on back.
        onFinished()
        super.onBackPressed()
    }

    private fun onFinished() {
        setResult(RESULT_OK)
    }

}
