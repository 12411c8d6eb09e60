/*
 * Offers three date styles and returns the chosen one to the caller. onCreate builds the list with
 * the top-level FieldTypeAdapter. A tap sets an OK result with the style name under "data" and
 * request code 2001, then finishes.
 */
package com.elnedex.music.customcollection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.databinding.ActivityFieldValuesBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider

class FieldValuesActivity : BaseActivity(), FieldStyleTouchListener {
    private lateinit var binding: ActivityFieldValuesBinding
    var fieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFieldValuesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Requires a FieldItem under "field"; without it this cast throws during onCreate.
        fieldItem = intent.getSerializableExtra("field") as FieldItem

        val items = listOf("Full", "Month and Year", "Year")
        binding.rvFieldStyle.layoutManager = LinearLayoutManager(this)
        binding.rvFieldStyle.addDivider()
        // The adapter receives this anonymous listener rather than the activity, so taps never
        // reach the activity's own itemSelected.
        binding.rvFieldStyle.adapter =
            FieldTypeAdapter(items, object : FieldStyleTouchListener {
                override fun itemSelected(item: String) {
                    val data = Intent()
                    data.putExtra("data", item)
                    data.putExtra("request", 2001)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            })
    }

    override fun itemSelected(item: String) {
        TODO("not implemented")
    }
}
