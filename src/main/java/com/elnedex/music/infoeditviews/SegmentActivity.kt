package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.RadioButton
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySegmentBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem

/**
 * Edits a text with one of the field's values as its segment, e.g. "45 RPM". The result is the
 * string "<text> <segment>" (2036); an empty text clears the field.
 */
class SegmentActivity : BaseActivity() {

    private lateinit var binding: ActivitySegmentBinding
    var fieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySegmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_segment, fieldItem.fieldName)
        if (fieldItem.keyboardType == "decimalpad") {
            binding.etSegment.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        // EditInfoActivity sends "0" for an unset value.
        val current = (intent.getStringExtra("value") ?: "").takeIf { it != "0" } ?: ""
        val segment = fieldItem.values.firstOrNull { current.endsWith(" $it") }
        binding.etSegment.setText(if (segment == null) current else current.removeSuffix(" $segment"))
        // A button's id is its index in fieldItem.values + 1; the first is checked by default.
        fieldItem.values.forEachIndexed { index, value ->
            binding.rgSegment.addView(RadioButton(this).apply { id = index + 1; text = value })
        }
        if (fieldItem.values.isNotEmpty()) binding.rgSegment.check(fieldItem.values.indexOf(segment ?: fieldItem.values[0]) + 1)
    }

    override fun onBackPressed() {
        val text = binding.etSegment.text.toString().trim()
        val segment = fieldItem.values.getOrNull(binding.rgSegment.checkedRadioButtonId - 1)
        val i = Intent()
        i.putExtra("data", if (text.isEmpty()) "" else listOfNotNull(text, segment).joinToString(" "))
        i.putExtra("fieldItem", fieldItem)
        i.putExtra("request", 2036)
        setResult(RESULT_OK, i)
        super.onBackPressed()
    }
}
