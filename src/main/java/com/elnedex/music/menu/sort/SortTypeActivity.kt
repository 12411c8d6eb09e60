/*
 * Edits the sort of the collection or the wishlist. onCreate reads the current SortOption list
 * from Config and fills a SectionSelectAdapter with three sections: field, order and an optional
 * second field. On back, the checked rows become a new sort list, which Config.setSort saves.
 * CollectionData.sortCollection then runs on IO behind a loading dialog before the screen finishes
 * with 2018.
 */
package com.elnedex.music.menu.sort

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySortTypeBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.SortOption
import com.elnedex.music.settings.SectionSelectAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sort of the current tab's list: a field and direction, then an optional second field.
 */
class SortTypeActivity : BaseActivity() {
    private lateinit var binding: ActivitySortTypeBinding
    private lateinit var adapter: SectionSelectAdapter
    /**
     * Read once when the activity is created; onCreate and onBackPressed both use this value.
     */
    private val isWishlist = CollectionData.isWishlist
    private var sort = mutableListOf<SortOption>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySortTypeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_sort_type, getString(R.string.toolbar_sort))

        sort = Config.getSort(isWishlist)
        // Config.getSort must return at least one option, or first() throws.
        val primary = sort.first()
        // An empty name here checks the "None" row.
        val secondary = sort.getOrNull(1)?.columnName ?: ""
        // Fields holding lists or long text are not offered
        val fields = Config.fieldItems.filter { it.isVisible && it.viewType !in listOf("drilldown", "multiline") }
        adapter = SectionSelectAdapter(listOf(
            "Sort By" to fields.map { CheckRow(RowType.CHECKED_CELL, it.fieldName, it, it.columnName == primary.columnName) },
            "Order" to listOf(
                CheckRow(RowType.CHECKED_CELL, "Ascending", isChecked = primary.ascending),
                CheckRow(RowType.CHECKED_CELL, "Descending", isChecked = !primary.ascending)
            ),
            // The "None" row keeps the default FieldItem, whose column name is empty
            "Then By" to listOf(CheckRow(RowType.CHECKED_CELL, "None", isChecked = secondary.isEmpty())) +
                    fields.map { CheckRow(RowType.CHECKED_CELL, it.fieldName, it, it.columnName == secondary) }
        ))
        binding.rvSortType.layoutManager = LinearLayoutManager(this)
        binding.rvSortType.adapter = adapter
    }

    // Saves the sort, re-sorts the list and tells MainActivity (2018)
    override fun onBackPressed() {
        // Section 0 holds the field; with nothing checked, the old primary column is kept.
        val column = adapter.selected(0)?.field?.columnName ?: sort.first().columnName
        // Only a checked "Descending" gives descending order; nothing checked in section 1 means
        // ascending.
        val newSort = mutableListOf(SortOption(column, adapter.selected(1)?.string != "Descending"))
        // A second field equal to the first, or the "None" row with its empty column, adds
        // nothing; for example, the same column chosen in both sections leaves a one-item list.
        adapter.selected(2)?.field?.columnName?.takeIf { it.isNotEmpty() && it != column }?.let { newSort.add(SortOption(it)) }
        Config.setSort(isWishlist, newSort)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Sorting...")
        // Sorting runs on IO, then the dialog close, result and finish switch back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            CollectionData.sortCollection(isWishlist, this@SortTypeActivity)
            withContext(Dispatchers.Main) {
                loadingDialog.dismissDialog()
                setResult(RESULT_OK, Intent().putExtra("request", 2018))
                finish()
            }
        }
    }
}
