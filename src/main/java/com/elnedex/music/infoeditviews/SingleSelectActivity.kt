/*
 * Lets the user pick one value for a field from a sorted list. The list merges the field's
 * built-in values with user-added items stored in Paper, under a key built from the config type
 * and column name. Tapping a row or the clear button ends the activity with the chosen string, or
 * "" for clear, plus the FieldItem. For addable fields, a menu action opens a dialog that stores a
 * new entry and refreshes the list. listItems is the same instance the adapter holds, so
 * populateData clears and refills it rather than replacing it.
 */
package com.elnedex.music.infoeditviews

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySingleSelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.addDivider
import io.paperdb.Paper

class SingleSelectActivity : BaseActivity() {

    private lateinit var binding: ActivitySingleSelectBinding

    var fieldItem: FieldItem = FieldItem()
    /**
     * Snapshot of every known value, used by the add dialog's duplicate check.
     */
    private var allItems = listOf<String>()
    /**
     * Must stay the same object handed to SingleSelectAdapter, or the adapter would keep showing
     * stale rows.
     */
    var listItems = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySingleSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_single_select, fieldItem.fieldName)

        // Runs before the adapter is created so the first layout already has rows.
        populateData()
        val rv = binding.rvSingleSelect
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = SingleSelectAdapter(listItems, fieldItem, object: SingleSelectTouchListener {
            override fun itemSelected(position: Int) {
                // Indexing listItems matches the shown row because the adapter displays this same
                // list.
                onFinished(listItems[position])
            }
        })
        addDivider(rv)

        binding.btnClearSingleSelect.setOnClickListener {
            onFinished("")
        }

    }

    private fun populateData() {
        listItems.clear()
        // With configType "comic" and columnName "Genre", the key is "comic_Genre_items". A
        // missing key yields an empty list.
        val items = Paper.book().read<MutableList<String>>(Config.configType + "_" + fieldItem.columnName + "_items", arrayListOf())!!
        // Sorting ignores case, but distinct removes only exact matches: ["b","A","b"] becomes
        // ["A","b"], while "Rock" and "rock" both stay.
        allItems = (fieldItem.values + items).sortedBy { it.lowercase() }.distinct()
        listItems.addAll(allItems)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The add action appears only for fields marked addable.
        if(fieldItem.addable) {
            menuInflater.inflate(R.menu.add_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_add) {
            showEditTextAlert(getString(R.string.title_add_item), getString(R.string.message_add_item))
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showEditTextAlert(title: String, message: String) {
        val editText = EditText(this)
        editText.gravity = Gravity.CENTER_HORIZONTAL
        // The keyboard request is posted so it runs after the focus change settles. The listener
        // shows the keyboard on any focus change, whatever the focus state.
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
            editText.post {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        editText.requestFocus()

        val alertDialog = MaterialAlertDialogBuilder(
            this,
            R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog
        )
            .setTitle(title)
            .setMessage(message)
            .setView(editText)
            .setPositiveButton(getString(R.string.button_add)) { _, _ ->
                if(allItems.contains(editText.text.toString())) {
                    Helper.showSimpleAlert(
                        getString(R.string.title_duplicate),
                        getString(R.string.message_duplicate),
                        this
                    )
                } else {
                    // Re-reads the stored list, appends, and writes it back. Only user-added items
                    // are persisted; built-in values are not.
                    val items = Paper.book().read<MutableList<String>>(Config.configType + "_" + fieldItem.columnName + "_items", arrayListOf())!!
                    items.add(editText.text.toString())
                    Paper.book().write(Config.configType + "_" + fieldItem.columnName + "_items", items)
                    // Refilling the shared list then notifying places the new entry at its sorted
                    // position.
                    populateData()
                    binding.rvSingleSelect.adapter!!.notifyDataSetChanged()
                }
            }
            .setNegativeButton(getString(R.string.dialog_cancel)) { dialogInterface, _ ->
                dialogInterface.cancel()
            }
            .create()

        alertDialog.show()
        val okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // getButton returns the button only after show(). It starts disabled because the field is
        // empty.
        okButton.isEnabled = false
        // Only allow adding a non-blank entry
        editText.addTextChangedListener(afterTextChanged = {
            okButton.isEnabled = !(it == null || it.isBlank())
        })
    }

    /**
     * Shared exit for a row tap and for the clear button.
     */
    fun onFinished(value: String) {

        val i = Intent()
        i.putExtra("data", value)
        i.putExtra("fieldItem", fieldItem)
        // Uses the same request value, 2036, that ShortTextViewActivity sends with string results.
        i.putExtra("request", 2036)
        setResult(RESULT_OK, i)

        finish()
    }
}
