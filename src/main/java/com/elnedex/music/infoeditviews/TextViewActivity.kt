/*
 * Edits a single text value with no history. It reads the field and the current value from the
 * intent, limits the length to the field's maxCharacters, or to 500 when that is not positive, and
 * shows a counter only within 20 characters of the limit. When back is pressed, whatever text is
 * in the field is returned to the caller as the result.
 */
package com.elnedex.music.infoeditviews

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityTextViewBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem

class TextViewActivity : BaseActivity() {
    private lateinit var binding : ActivityTextViewBinding
    var fieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTextViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        @Suppress("DEPRECATION")
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_text_view, fieldItem.fieldName)
        // The field gets focus, and the cursor is placed after the loaded text below, so typing
        // continues at the end.
        binding.tvTitleTextView.requestFocus()
        val currentValue = intent.extras?.getString("value", "") ?: ""
        binding.tvTitleTextView.setText(currentValue)
        binding.tvTitleTextView.setSelection(binding.tvTitleTextView.text.length)
        val maxChar = fieldItem.maxCharacters.takeIf { it > 0 } ?: 500
        // The length filter is appended to the existing filters rather than replacing them.
        binding.tvTitleTextView.filters = binding.tvTitleTextView.filters + InputFilter.LengthFilter(maxChar)
        binding.tilTitle.counterMaxLength = maxChar
        // With maxChar 500, the counter appears once the text exceeds 480 characters. The watcher
        // below re-checks this on every change.
        binding.tilTitle.isCounterEnabled = currentValue.length > maxChar - 20
        binding.tvTitleTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                binding.tilTitle.isCounterEnabled = s.length > maxChar - 20
            }
        })
    }

    override fun onBackPressed() {
        // The text is returned even when empty, so clearing the field sends back an empty value.
        onFinished(binding.tvTitleTextView.text.toString())
        super.onBackPressed()
    }

    /**
     * The result carries the text under "data", the fieldItem, and the same fixed "request" number
     * that TextListActivity uses.
     */
    private fun onFinished(newValue : String) {
        val intent = Intent()
        intent.putExtra("data", newValue)
        intent.putExtra("fieldItem", fieldItem)
        intent.putExtra("request", 2036)
        setResult(Activity.RESULT_OK, intent)
    }
}
