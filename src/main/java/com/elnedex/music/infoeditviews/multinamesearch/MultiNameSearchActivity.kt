/*
 * Edits a list of people, each a map of name parts, for a multi-name field. The starting list is
 * parsed from the JSON in "value". Tapping a row or using the add action opens
 * EditPersonNameActivity through startForResult. That activity's answer, 2044 for an edit or 2045
 * for a new person, replaces or appends a map in people. Back sends the whole list as a JSON array
 * with request 2040.
 */
package com.elnedex.music.infoeditviews.multinamesearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityMultiNameSearchBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider

/**
 * Lists the people of a multi-name field (maps with first, middle and last). A tap edits a person,
 * the add action adds one, a long press removes one. Back returns the list as JSON (2040).
 */
class MultiNameSearchActivity : BaseActivity() {

    private lateinit var binding: ActivityMultiNameSearchBinding
    var fieldItem = FieldItem()
    private val people = mutableListOf<Map<String, Any>>()
    /**
     * This is the index of the person opened for editing, set just before launch. It is only read
     * when a 2044 result arrives, and stays -1 until the first tap.
     */
    private var editPosition = -1
    private val mapType = object : TypeReference<Map<String, Any>>() {}

    /**
     * The launcher is registered when the activity is constructed, because registration must
     * happen before the activity starts.
     */
    private val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply without an intent changes nothing.
            val data = it.data ?: return@registerForActivityResult
            // A missing "data" extra falls back to "{}", which gives an empty map.
            val person = ObjectMapper().readValue(data.getStringExtra("data") ?: "{}", mapType)
            // Any other request code leaves people unchanged; only the refresh below runs.
            when (data.getIntExtra("request", 0)) {
                2044 -> people[editPosition] = person
                2045 -> people.add(person)
            }
            binding.rvMultiNameSearch.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiNameSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_multi_name_search, fieldItem.fieldName)
        // An absent "value" extra parses as an empty JSON array, so the list starts empty.
        people.addAll(ObjectMapper().readValue(intent.getStringExtra("value") ?: "[]", object : TypeReference<List<Map<String, Any>>>() {}))

        binding.rvMultiNameSearch.layoutManager = LinearLayoutManager(this)
        binding.rvMultiNameSearch.adapter = MultiNameSearchRecyclerAdapter(people, object : MultiNameSearchTouchListener {
            override fun itemSelected(position: Int) {
                editPosition = position
                val intent = Intent(this@MultiNameSearchActivity, EditPersonNameActivity::class.java)
                // The person travels as JSON, and the edited version comes back the same way in
                // "data".
                intent.putExtra("person", ObjectMapper().writeValueAsString(people[position]))
                startForResult.launch(intent)
            }

            override fun itemLongTouched(position: Int) {
                people.removeAt(position)
                // The adapter captures positions at bind time, so every row is rebound.
                binding.rvMultiNameSearch.adapter!!.notifyDataSetChanged()
            }
        })
        binding.rvMultiNameSearch.addDivider()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_add) {
            val intent = Intent(this, EditPersonNameActivity::class.java)
            intent.putExtra("new_person", true)
            // A new person starts as an empty JSON object, flagged with "new_person".
            intent.putExtra("person", "{}")
            startForResult.launch(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val resultIntent = Intent()
        // The whole list is serialized in its current order, including edits and removals.
        resultIntent.putExtra("data", ObjectMapper().writeValueAsString(people))
        resultIntent.putExtra("fieldItem", fieldItem)
        resultIntent.putExtra("request", 2040)
        setResult(RESULT_OK, resultIntent)
        super.onBackPressed()
    }
}
