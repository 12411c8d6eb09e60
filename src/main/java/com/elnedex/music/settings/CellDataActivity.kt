package com.elnedex.music.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCellDataBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.RowType

/**
 * Picks the field shown on each of the list cells' three lines (Config.cellData, keys 1 to 3).
 */
class CellDataActivity : BaseActivity() {
    private lateinit var binding: ActivityCellDataBinding
    private lateinit var adapter: SectionSelectAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCellDataBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_cell_data, "Cell Data")

        val fields = Config.fieldItems.filter { it.isVisible }
        // Each line offers "None" (the default FieldItem, empty column name) and every field
        adapter = SectionSelectAdapter((1..3).map { line ->
            val current = Config.cellData[line]?.columnName ?: ""
            "Line $line" to listOf(CheckRow(RowType.CHECKED_CELL, "None", isChecked = current.isEmpty())) +
                    fields.map { CheckRow(RowType.CHECKED_CELL, it.fieldName, it, it.columnName == current) }
        })
        binding.rvCellData.layoutManager = LinearLayoutManager(this)
        binding.rvCellData.adapter = adapter
    }

    override fun onBackPressed() {
        val cellData = (1..3).mapNotNull { line ->
            adapter.selected(line - 1)?.field?.takeIf { it.columnName.isNotEmpty() }?.let { line to it }
        }.toMap()
        // Only a different choice of columns counts as a change
        if (cellData.mapValues { it.value.columnName } != Config.cellData.mapValues { it.value.columnName }) {
            Config.cellData = cellData
            setResult(RESULT_OK)
        }
        super.onBackPressed()
    }
}
