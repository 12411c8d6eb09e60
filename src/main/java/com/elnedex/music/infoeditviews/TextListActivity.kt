/*
 * Edits one text field's value and offers the values entered before as a tappable history list.
 * The list is stored in Prefs under the field's column name plus "_items". It is shared by
 * reference with TextListAdapter, so changes made here appear once the adapter is notified. The
 * value is returned to the caller as the activity result in two ways: by picking a history row,
 * which finishes at once, or by pressing back, which also records the typed text in the history.
 */
package com.elnedex.music.infoeditviews

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityTextListBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Prefs
import com.elnedex.music.helper.addDivider

class TextListActivity : BaseActivity(){
    private lateinit var binding: ActivityTextListBinding

    var fieldItem : FieldItem = FieldItem()
    var listItems = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTextListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        @Suppress("DEPRECATION")
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_text_list, fieldItem.fieldName)

        // Each save writes this whole list back under the same key.
        listItems = Prefs.getArrayList(fieldItem.columnName + "_items", this)

        val currentText = intent.extras?.getString("value", "") ?: ""

        binding.etTextList.setText(currentText)

        // A maxCharacters of zero or less falls back to 500.
        val maxChar = fieldItem.maxCharacters.takeIf { it > 0 } ?: 500
        // The length filter is appended so that any filters already on the field are kept.
        binding.etTextList.filters = binding.etTextList.filters + InputFilter.LengthFilter(maxChar)
        binding.tilTextList.counterMaxLength = maxChar
        // The counter shows only near the limit. With maxChar 500 it appears once the text is
        // longer than 480 characters.
        binding.tilTextList.isCounterEnabled = currentText.count() > (maxChar - 20)
        binding.etTextList.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The same threshold is checked again on every edit, so the counter hides when the
                // text shrinks back.
                binding.tilTextList.isCounterEnabled = s.count() > maxChar - 20
            }
        })

        val rv = binding.rvTextList
        rv.layoutManager = LinearLayoutManager(this)
        rv.addDivider()
        // The adapter holds this same listItems object, so removals here change what it displays.
        rv.adapter = TextListAdapter(listItems, object : TextListTouchListener {
            override fun itemLongTouch(position: Int) {
                val builder = MaterialAlertDialogBuilder(this@TextListActivity, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                builder.setTitle("Delete")
                builder.setMessage("Do you want to delete this item?")

                // Order matters here: the item is removed before the notify call, and then the
                // shortened list is saved.
                builder.setPositiveButton("Yes") { _, _ ->
                    listItems.removeAt(position)
                    // Removing an item shifts the later positions. This keeps the adapter in step.
                    rv.adapter!!.notifyItemRemoved(position)
                    Prefs.saveArrayList(listItems, fieldItem.columnName + "_items", this@TextListActivity)
                }
                builder.setNegativeButton("No") { _, _ ->  }
                builder.show()
            }

            override fun itemSelected(position: Int) {
                val selectedItem = listItems[position]
                // Moves the chosen entry to the front. For example, picking c in [a, b, c] saves
                // [c, a, b].
                listItems.remove(selectedItem)
                listItems.add(0, selectedItem)
                Prefs.saveArrayList(listItems, fieldItem.columnName + "_items", this@TextListActivity)
                // The result is set before finish() so that the caller receives it.
                onFinished(selectedItem)
                finish()
            }
        })
    }

    override fun onBackPressed() {
        val newText = binding.etTextList.text.toString()
        // Empty text is left out of the history but is still returned as the result below.
        if(newText.isNotEmpty())
        {
            // Removing the existing copy first keeps each entry once. Typing y with history [x, y]
            // gives [y, x].
            if(listItems.contains(newText))
                listItems.remove(newText)
            listItems.add(0, newText)
            Prefs.saveArrayList(listItems, fieldItem.columnName + "_items", this)
        }

        onFinished(newText)
        // The result must be set before super finishes the activity, or the caller would not get
        // it.
        super.onBackPressed()
    }

    /**
     * Packs the new text under "data", with the fieldItem so the caller knows which field changed,
     * and a fixed "request" number.
     */
    private fun onFinished(newValue : String) {
        val intent = Intent()
        intent.putExtra("data", newValue)
        intent.putExtra("fieldItem", fieldItem)
        intent.putExtra("request", 2036)
        setResult(Activity.RESULT_OK, intent)
    }
}
