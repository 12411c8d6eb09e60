/*
 * Shows a picker of three collection layout names in a divided vertical list. Tapping a row stores
 * that name in Config.collectionLayout, returns RESULT_OK with a "request" extra of 2028, and
 * closes the screen. The adapter reads the same Config value to check the current choice.
 */
package com.elnedex.music.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityLayoutBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.addDivider

class LayoutActivity : BaseActivity() {

    private lateinit var binding: ActivityLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_layout, getString(R.string.toolbar_layout))

        // The adapter reports positions in this order, so list[position] maps a tap back to its
        // name.
        val list = listOf(
            "Grid",
            "List",
            "Extended List"
        )

        binding.layoutRecyclerView.apply {
            addDivider()
            layoutManager = LinearLayoutManager(this@LayoutActivity)
            // This runs on every click, including a repeat tap on the already checked row, so that
            // also saves and returns a result.
            adapter = LayoutAdapter(list, object : LayoutTouchListener {  override fun itemSelected(position: Int) {
                Config.collectionLayout = list[position]
                val resultIntent = Intent()
                resultIntent.putExtra("request", 2028)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } })
        }

    }
}
