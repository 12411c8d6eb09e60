/*
 * Edits a free list of strings for one field and returns them as a string array. The starting
 * entries come from the JSON in the "value" extra. entries is the one list the adapter shows, so
 * every change edits it first and then tells the adapter the affected position. Text is added by
 * the add action or any editor action on the input. On back, text still in the input is added
 * first, then the list goes back with request 2038.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityMultiItemSearchBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asStringList

/**
 * Keeps a list of typed entries: the add action (or the keyboard's done key) adds the text, a long
 * press removes an entry. Back returns the list (2038).
 */
class MultiItemSearchActivity : BaseActivity() {

    private lateinit var binding: ActivityMultiItemSearchBinding
    var fieldItem = FieldItem()
    /**
     * The adapter holds this same list, so it must only be changed in place, followed by the
     * matching notify call.
     */
    private val entries = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiItemSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_multi_item_search, fieldItem.fieldName)

        // The value is the JSON of the current column value and may be "null".
        entries.addAll(ObjectMapper().readValue(intent.getStringExtra("value") ?: "null", Any::class.java).asStringList())

        binding.rvMultiItemSearch.layoutManager = LinearLayoutManager(this)
        // A plain tap does nothing here; only a long press acts on a row.
        binding.rvMultiItemSearch.adapter = SingleItemSearchRecyclerAdapter(entries, object : SingleItemSearchTouchListener {
            override fun itemSelected(position: Int) {}
            override fun itemLongTouch(position: Int) {
                entries.removeAt(position)
                // The position is removed from entries first, so the adapter's count already
                // matches when it animates the removal.
                binding.rvMultiItemSearch.adapter!!.notifyItemRemoved(position)
            }
        })
        binding.rvMultiItemSearch.addDivider()
        // Every editor action adds the text, not only done. Returning true consumes the event.
        binding.etMultiItemSearch.setOnEditorActionListener { _, _, _ ->
            addEntry()
            true
        }
    }

    private fun addEntry() {
        val text = binding.etMultiItemSearch.text.toString().trim()
        // Blank text is ignored, and so is an exact duplicate. The check is case-sensitive, so
        // "Rock" and "rock" can both be kept.
        if (text.isNotEmpty() && !entries.contains(text)) {
            entries.add(text)
            // entries.size - 1 is the index of the entry just appended, e.g. 3 after adding a
            // fourth entry.
            binding.rvMultiItemSearch.adapter!!.notifyItemInserted(entries.size - 1)
        }
        // The input is cleared even when nothing was added, so duplicate or blank text disappears
        // too.
        binding.etMultiItemSearch.setText("")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_add) addEntry()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Text still in the input counts as an entry.
        addEntry()
        val i = Intent()
        // The list is sent as an Array<String> in the order the entries were added.
        i.putExtra("data", entries.toTypedArray())
        i.putExtra("fieldItem", fieldItem)
        i.putExtra("request", 2038)
        setResult(RESULT_OK, i)
        super.onBackPressed()
    }
}
