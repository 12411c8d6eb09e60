/*
 * Lets the user set the values new items start with, for editable fields other than title whose
 * view type is toggle, rating, single select or text. onCreate copies the stored defaults into the
 * shared map and builds one row per qualifying field. It hands the rows and the map to the
 * adapter. The adapter reports edits through switchToggled, ratingChanged and itemSelected, and
 * every edit goes through store. store updates the map and then replaces Config.defaultFieldData
 * with a copy, so the screen and the saved settings stay in step. Dialog choices then redraw the
 * list so the new value shows.
 */
package com.elnedex.music.settings

import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityDefaultFieldDataBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.DefaultDataRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The values a new item starts with (Config.defaultFieldData), for toggle, rating, single select
 * and text fields.
 */
class DefaultFieldDataActivity : BaseActivity(), DefaultFieldDataListener {
    private lateinit var binding: ActivityDefaultFieldDataBinding
    // The adapter reads this map on every bind; each change is also written back to Config
    private val data = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDefaultFieldDataBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_default_field_data, "Default Field Data")

        // Null values are skipped because the map holds only non-null values, so a field without a
        // default simply has no entry.
        Config.defaultFieldData.forEach { (key, value) -> if (value != null) data[key] = value }
        val rows = Config.fieldItems
            .filter { it.isEditable && it.columnName != "title" && it.viewType in listOf("toggle", "rating", "singleselect", "text") }
            .map {
                // Single select and text both become detail rows, and itemSelected later tells
                // them apart by viewType.
                DefaultDataRow(when (it.viewType) {
                    "toggle" -> EditInfoRowType.SWITCH_CELL
                    "rating" -> EditInfoRowType.RATING_CELL
                    else -> EditInfoRowType.DETAIL_CELL
                }, it)
            }
        binding.rvDefaultFieldData.addDivider()
        binding.rvDefaultFieldData.layoutManager = LinearLayoutManager(this)
        binding.rvDefaultFieldData.adapter = DefaultFieldDataAdapter(rows, data, this)
    }

    // A null value removes the field's default
    private fun store(field: FieldItem, value: Any?) {
        if (value == null) data.remove(field.columnName) else data[field.columnName] = value
        // A fresh copy is assigned, so Config never shares the activity's own map.
        Config.defaultFieldData = HashMap<String, Any?>(data)
    }

    override fun switchToggled(field: FieldItem, value: Int) = store(field, value)

    override fun ratingChanged(field: FieldItem, value: Int) = store(field, value)

    // A single select offers its values plus "None"; a text field gets a text box
    override fun itemSelected(fieldItem: FieldItem) {
        val builder = MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
            .setTitle(fieldItem.fieldName)
        // Redraws every row, since the position of the tapped row is not known here.
        val refresh = { binding.rvDefaultFieldData.adapter?.notifyDataSetChanged() }
        if (fieldItem.viewType == "singleselect") {
            val choices = listOf("None") + fieldItem.values
            // Index 0 is the added None and clears the default, and any other index reads straight
            // from choices. For example, with values [CD, Vinyl], index 2 stores Vinyl.
            builder.setItems(choices.toTypedArray()) { _, which ->
                store(fieldItem, if (which == 0) null else choices[which])
                refresh()
            }
        } else {
            val editText = EditText(this)
            // Pre-fills the text box with the current default, or leaves it empty when there is
            // none.
            editText.setText(data[fieldItem.columnName]?.toString() ?: "")
            // OK trims the text, and blank input stores null, which removes the default. Cancel
            // changes nothing.
            builder.setView(editText)
                .setPositiveButton("OK") { _, _ ->
                    store(fieldItem, editText.text.toString().trim().ifEmpty { null })
                    refresh()
                }
                .setNegativeButton("Cancel", null)
        }
        builder.show()
    }
}
