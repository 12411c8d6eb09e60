/*
 * Builds a sort screen for database search from a fixed list of rows: a header, a sort direction
 * row, a second header, and then one checked cell per field marked sortable. The rows are handed
 * to DatabaseSortRecyclerAdapter. Leaving through the back action returns a result carrying a
 * request extra of 2016.
 */
package com.elnedex.music.dbsearch

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityDatabaseSearchSortBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.ListRow
import com.elnedex.music.helper.RowType

class DatabaseSearchSortActivity : BaseActivity() {

    private lateinit var binding: ActivityDatabaseSearchSortBinding
    var listItems = listOf<ListRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDatabaseSearchSortBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_db_sort, getString(R.string.toolbar_sort))

        // Row order matters here: the two headers sit at positions 0 and 2 with the direction row
        // between them, ahead of all field rows.
        listItems = mutableListOf<ListRow>().apply {
             add(ListRow(RowType.HEADER))
             add(ListRow(RowType.SORT_DIRECTION))
             add(ListRow(RowType.HEADER))

            Config.fieldItems.filter {
                it.dbCanSort
            }.forEach {
                add(ListRow(RowType.CHECKED_CELL, "", it))
            }
        }

        binding.databaseSortRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@DatabaseSearchSortActivity)
            adapter = DatabaseSortRecyclerAdapter(listItems)
        }
    }

    override fun onBackPressed() {
        // Set the results of the activity
        Intent().also {
            // The result must be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            it.putExtra("request", 2016)
            setResult(RESULT_OK, it)
        }
        super.onBackPressed()
    }
}
