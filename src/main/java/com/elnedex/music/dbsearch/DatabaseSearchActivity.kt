/*
 * Sends the typed query and keeps the reply's entries in results. showResults filters and sorts
 * them into rows and sets a fresh adapter. The sort and filter screens change Config and report
 * back, which only reruns showResults, while a change to the search field sends the query again.
 * Tapping a result, or the button for when nothing is found, sets the shared workingItem and opens
 * EditInfoActivity as a new item.
 */
package com.elnedex.music.dbsearch

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityDatabaseSearchBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.DbSearchItemSelectRow
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.menu.filter.FilterItemSelectActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Searches the online catalog of the current collection type by Config.dbSearchBy. The results
 * are sorted and filtered here with Config.dbSortColumn/dbSortAscending and Config.dbFilterItems.
 */
class DatabaseSearchActivity : BaseActivity(), DatabaseSearchTouchListener, ItemSelectListener {
    private lateinit var binding: ActivityDatabaseSearchBinding
    private val loadingDialog = LoadingDialog(this)
    /**
     * Raw entries from the last successful search, kept so sort and filter changes can redo the
     * list without another request.
     */
    private var results = listOf<Map<String, Any?>>()
    /**
     * The entries in display order; position-based taps index into this list, not into results.
     */
    private var rows = listOf<DbSearchItemSelectRow>()

    private val activityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            // 2015 means the search field changed, so the old results no longer fit and the query
            // is sent again; 2016 and 2022 only re-filter and re-sort the held results.
            when (it.data?.getIntExtra("request", 0)) {
                2015 -> {
                    setSearchByText()
                    search()
                }
                2016, 2022 -> showResults()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDatabaseSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_db_search, "Search ${Config.getDisplayName()}")

        binding.rvDbSearch.layoutManager = LinearLayoutManager(this)
        binding.rvDbSearch.addDivider()
        setSearchByText()
        binding.tvSearchBy.setOnClickListener {
            activityForResult.launch(Intent(this, DatabaseSearchByActivity::class.java))
        }
        binding.etDbSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Only the search action is consumed; other editor actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        binding.btnCantFind.setOnClickListener { cantFindSelected() }
    }

    private fun setSearchByText() {
        val field = Config.fieldItems.find { it.columnName == Config.dbSearchBy }
        // Falls back to "Title" when dbSearchBy matches no field of the current config.
        binding.tvSearchBy.text = "You are searching by \"${field?.fieldName ?: "Title"}\"  Change"
    }

    private fun search() {
        val query = binding.etDbSearch.text.toString().trim()
        // An empty or whitespace-only query sends nothing and leaves the earlier results on
        // screen.
        if (query.isEmpty()) return
        loadingDialog.showLoadingDialog("Searching...")
        // Runs on the main dispatcher, so the dialog, results and adapter are updated on the UI
        // thread once the reply arrives.
        CoroutineScope(Dispatchers.Main).launch {
            val reply = Network.callServer("https://www.musicshelf.example/mobile/search_database.php",
                mapOf("config_type" to Config.getConfigType(), "search_by" to Config.dbSearchBy, "query" to query))
            loadingDialog.dismissDialog()
            if (reply["result"] == "PASS") {
                results = reply["items"].asMapList()
                showResults()
            } else {
                // A failure leaves results and rows as they were.
                Helper.showSimpleAlert("Search Failed", reply["message"].asString("Please try again."), this@DatabaseSearchActivity)
            }
        }
    }

    // Re-applies the stored filter and sort to the last results without asking the server again.
    private fun showResults() {
        val column = Config.dbSortColumn
        val order = Comparator<Map<String, Any?>> { a, b ->
            val x = a[column]
            val y = b[column]
            // Values compare as numbers only when both are numbers, and as case-insensitive text
            // otherwise. For example, 9 sorts before 10, but "9" sorts after "10" when either
            // value is text.
            if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble())
            else x.asString().compareTo(y.asString(), true)
        }
        rows = results.filter { passesFilters(it) }
            .sortedWith(if (Config.dbSortAscending) order else order.reversed())
            .map { DbSearchItemSelectRow(RowType.IMAGE_CELL, it) }
        // Each redraw builds a new adapter over the new rows rather than updating the old one.
        binding.rvDbSearch.adapter = DatabaseItemSelectAdapter(rows, this)
    }

    // A filtered column accepts a result whose raw value or shown text matches one chosen value;
    // "no_data" (shown as N/A) accepts an empty one.
    private fun passesFilters(item: Map<String, Any?>): Boolean {
        return Config.dbFilterItems.all { (column, values) ->
            val field = Config.fieldItems.find { it.columnName == column } ?: return@all true
            val raw = item[column].asString()
            val label = Format.detailLabelString(item, field)
            // Every filtered column must accept the entry. For example, with the values no_data
            // and Rock, a blank entry passes, one labelled "Rock, Pop" passes by containment, and
            // "Jazz" fails.
            if (label.isBlank() || raw.isEmpty()) values.contains("no_data")
            else values.any { it != "no_data" && (it == raw || label.contains(it.toString())) }
        }
    }

    override fun itemSelected(item: Map<String, Any?>) {
        // Copies the entry onto a blank item of the current config without its item_id, and sets
        // the shared workingItem before the editor opens.
        workingItem = Config.newItem().apply {
            putAll(item)
            remove("item_id")
        }
        openNewItem()
    }

    override fun itemSelected(position: Int) {
        // position counts in the filtered, sorted rows, so it maps to the entry on screen rather
        // than to results.
        itemSelected(rows[position].item)
    }

    override fun cantFindSelected() {
        // A blank item of the current config, for entering an item by hand.
        workingItem = Config.newItem()
        openNewItem()
    }

    // EditInfoActivity's save returns straight to MainActivity with 2042.
    private fun openNewItem() {
        startActivity(Intent(this, EditInfoActivity::class.java).putExtra("newItem", true))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.db_search_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.sort -> {
                activityForResult.launch(Intent(this, DatabaseSearchSortActivity::class.java))
                true
            }
            R.id.filter -> {
                val fields = Config.fieldItems
                MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                    .setTitle("Filter By")
                    .setItems(fields.map { it.fieldName }.toTypedArray()) { _, which ->
                        val intent = Intent(this, FilterItemSelectActivity::class.java)
                        intent.putExtra("fieldItem", fields[which])
                        intent.putExtra("fromActivity", 2014)
                        activityForResult.launch(intent)
                    }
                    .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back always reports RESULT_OK with request 2014.
        setResult(RESULT_OK, Intent().putExtra("request", 2014))
        super.onBackPressed()
    }
}
