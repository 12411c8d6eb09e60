/*
 * Edits a free-text field in a multi-line box, starting from the "value" extra and capped at the
 * field's character limit. The character counter stays hidden until the text nears that limit.
 * Going back returns the text as the result.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityMultiLineBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem

class MultiLineActivity : BaseActivity() {
    private lateinit var binding: ActivityMultiLineBinding
    var fieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiLineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_multi_line, fieldItem.fieldName)
        val originalValue = intent.extras?.getString("value", "") ?: ""
        binding.theTextView.setText(originalValue)

        // A null or non-positive maxCharacters falls back to 500.
        val maxChar = when {
            fieldItem.maxCharacters == null -> 500
            fieldItem.maxCharacters <= 0 -> 500
            else -> fieldItem.maxCharacters
        }
        // += appends the length filter and keeps any filters the view already has.
        binding.theTextView.filters += InputFilter.LengthFilter(maxChar)
        binding.tilMultiLine.counterMaxLength = maxChar
        // The counter appears past maxChar - 20, so with 500 it appears at 481 characters;
        // onTextChanged below applies the same test.
        binding.tilMultiLine.isCounterEnabled = (originalValue.length > (maxChar - 20))

        binding.theTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                binding.tilMultiLine.isCounterEnabled = (s.length > (maxChar - 20))
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun onBackPressed() {
        // The result is set before super ends the activity, so the text is delivered.
        onFinished(binding.theTextView.text.toString())
        super.onBackPressed()
    }

    private fun onFinished(value: String) {
        val data = Intent()
        data.putExtra("data", value)
        data.putExtra("fieldItem", fieldItem)
        // The request tag 2036 matches what LoanedToActivity sends back.
        data.putExtra("request", 2036)
        setResult(RESULT_OK, data)
    }
}
