/*
 * Picks or types one value for a field and keeps a per-field history of used values. The history
 * list is loaded once from Prefs. shown is rebuilt from it whenever the text changes or an entry
 * is removed, and the adapter displays shown. Tapping a row or pressing back goes through
 * onFinished, which moves the value to the front of the history, saves it and sets a 2036 result.
 * The tap path then finishes explicitly, and back finishes through the superclass.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySingleItemSearchBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Prefs
import com.elnedex.music.helper.addDivider

/**
 * Enters one value. Previously used values (Prefs history under columnName + "_items", newest
 * first, as TextListActivity keeps it) are listed and filtered by the typed text.
 */
class SingleItemSearchActivity : BaseActivity() {

    private lateinit var binding: ActivitySingleItemSearchBinding
    var fieldItem = FieldItem()
    private var history = ArrayList<String>()
    // The rows shown: the history entries containing the typed text.
    private val shown = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySingleItemSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_single_item_search, fieldItem.fieldName)
        // The key matches the one that onFinished and the long-press removal save under, so all
        // three see the same list.
        history = Prefs.getArrayList(fieldItem.columnName + "_items", this)

        binding.rvSingleItemSearch.layoutManager = LinearLayoutManager(this)
        binding.rvSingleItemSearch.adapter = SingleItemSearchRecyclerAdapter(shown, object : SingleItemSearchTouchListener {
            override fun itemSelected(position: Int) {
                // shown[position] is read before any refiltering, so the tapped row is the value
                // returned.
                onFinished(shown[position])
                finish()
            }

            override fun itemLongTouch(position: Int) {
                // Removal goes by value, so the tapped entry leaves the history whatever its index
                // there. The history is saved, then shown is rebuilt.
                history.remove(shown[position])
                Prefs.saveArrayList(history, fieldItem.columnName + "_items", this@SingleItemSearchActivity)
                filter()
            }
        })
        binding.rvSingleItemSearch.addDivider()

        // Every text change rebuilds the rows, including the programmatic setText below.
        binding.etSingleItemSearch.addTextChangedListener(afterTextChanged = { filter() })
        // EditInfoActivity sends "0" for an unset value.
        val value = intent.getStringExtra("value") ?: ""
        binding.etSingleItemSearch.setText(if (value == "0") "" else value)
        filter()
    }

    private fun filter() {
        val text = binding.etSingleItemSearch.text.toString().trim()
        shown.clear()
        // An empty filter text matches every entry, because contains("") is true. Matching ignores
        // case, so "roc" shows "Rock".
        shown.addAll(history.filter { it.contains(text, ignoreCase = true) })
        binding.rvSingleItemSearch.adapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The typed text is returned as is after trimming, even when it is empty.
        onFinished(binding.etSingleItemSearch.text.toString().trim())
        super.onBackPressed()
    }

    /**
     * A non-empty value goes to the front of the history; the result is 2036 with the value.
     */
    private fun onFinished(value: String) {
        if (value.isNotEmpty()) {
            // Removing before inserting at 0 keeps each value once. For example, history [A, B, C]
            // finished with "C" becomes [C, A, B].
            history.remove(value)
            history.add(0, value)
            Prefs.saveArrayList(history, fieldItem.columnName + "_items", this)
        }
        val i = Intent()
        i.putExtra("data", value)
        i.putExtra("fieldItem", fieldItem)
        i.putExtra("request", 2036)
        setResult(RESULT_OK, i)
    }
}
