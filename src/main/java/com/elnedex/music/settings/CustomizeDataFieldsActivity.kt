/*
 * Shows one checkbox per field that is not hidden, checked when the field is currently shown.
 * FilterItemSelectActivity.FilterRecyclerAdapter holds the same CheckRow objects that
 * onBackPressed reads back. On back, every field whose shouldShow differs from its row's isChecked
 * is saved through Config.setFieldShown. RESULT_OK is set only when at least one field changed.
 */
package com.elnedex.music.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCustomizeDataFieldsBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.RowType
import com.elnedex.music.menu.filter.FilterItemSelectActivity

/**
 * Which fields of a built-in collection type are shown (FieldItem.shouldShow), one checkbox each.
 */
class CustomizeDataFieldsActivity : BaseActivity() {
    private lateinit var binding: ActivityCustomizeDataFieldsBinding
    private var fields = listOf<FieldItem>()
    private var rows = listOf<CheckRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomizeDataFieldsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_customize_data_fields, "Customize Data Fields")

        // Hidden fields get no row. fields and rows stay index-aligned, which onBackPressed relies
        // on.
        fields = Config.fieldItems.filter { !it.isHidden }
        // The rows keep the default FieldItem so the filter adapter shows the plain field name
        rows = fields.map { CheckRow(RowType.CHECKED_CELL, it.fieldName, isChecked = it.shouldShow) }
        binding.rvCustomizeDataFields.layoutManager = LinearLayoutManager(this)
        binding.rvCustomizeDataFields.adapter = FilterItemSelectActivity.FilterRecyclerAdapter(rows)
    }

    override fun onBackPressed() {
        // Compares by index; for example, a field shown before and unchecked now yields its index.
        val changed = fields.indices.filter { fields[it].shouldShow != rows[it].isChecked }
        changed.forEach { Config.setFieldShown(fields[it].columnName, rows[it].isChecked) }
        // With no change the result stays unset, so the caller gets no RESULT_OK.
        if (changed.isNotEmpty()) setResult(RESULT_OK)
        super.onBackPressed()
    }
}
