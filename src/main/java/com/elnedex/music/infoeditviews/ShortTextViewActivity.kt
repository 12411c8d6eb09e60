/*
 * Edits one short numeric field and returns the result when the user backs out. The caller passes
 * a serialized FieldItem and an optional starting string. onCreate sets the input type from the
 * field's keyboard type, limits the text to nine characters and shows a counter once it passes
 * five. onBackPressed puts the text and the same FieldItem into a result intent. The "data" extra
 * is a String for comic issue numbers and decimal fields, otherwise an Int or null, and the
 * "request" value differs between those two kinds.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityShortTextFieldBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import org.apache.commons.lang3.math.NumberUtils

class ShortTextViewActivity : BaseActivity() {

    private lateinit var binding: ActivityShortTextFieldBinding

    var fieldItem: FieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortTextFieldBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Callers must supply a FieldItem under "fieldItem"; if it is absent the cast throws.
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_short_text, fieldItem.fieldName)

        binding.etShortText.requestFocus()
        // Only "decimalpad" allows a decimal point; every other keyboard type gets digits only.
        if(fieldItem.keyboardType == "decimalpad") {
            binding.etShortText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            binding.etShortText.inputType = InputType.TYPE_CLASS_NUMBER
        }

        val value = intent.extras?.getString("value") ?: ""
        binding.etShortText.setText(value)
        // Places the cursor after the prefilled text.
        binding.etShortText.setSelection(binding.etShortText.text.length)

        // Appending with += keeps any filters the layout already set; the limit of 9 matches
        // counterMaxLength below.
        binding.etShortText.filters += InputFilter.LengthFilter(9)

        binding.tilShortText.counterMaxLength = 9
        // The counter appears only past five characters: "12345" hides it, "123456" shows it. The
        // watcher below keeps this in step while typing.
        binding.tilShortText.isCounterEnabled = value.length > 5
        binding.etShortText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                binding.tilShortText.isCounterEnabled = s.length > 5
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        binding.tvExtraText.text = fieldItem.appendText

    }

    override fun onBackPressed() {

        val i = Intent()
        // The comic issue number case is checked first, so it returns raw text even when its
        // keyboard type is not decimalpad.
        if(Config.configType == "comic" && fieldItem.fieldName == "Issue Number") {
            i.putExtra("data", binding.etShortText.text.toString())
            i.putExtra("request", 2036)
        } else if (fieldItem.keyboardType == "decimalpad") {
            val data = binding.etShortText.text.toString()
            // Whitespace-only text is sent back as an empty string.
            i.putExtra("data", if(data.isBlank()) "" else data)
            i.putExtra("request", 2036)
        } else {
            // Blank text gives a null extra. Otherwise NumberUtils.toInt parses the text and gives
            // 0 for text it cannot parse, so "12a" becomes 0. With at most nine digits the largest
            // value is 999999999, which fits in an Int.
            i.putExtra("data", if(binding.etShortText.text.toString().isBlank()) null else NumberUtils.toInt(binding.etShortText.text.toString(), 0))
            i.putExtra("request", 2037)
        }
        i.putExtra("fieldItem", fieldItem)
        // The result must be set before super.onBackPressed closes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, i)

        super.onBackPressed()
    }
}
