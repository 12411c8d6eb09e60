/*
 * Lists the searchable fields and saves the one the user taps as the search-by column. Fields come
 * from Config.fieldItems, keeping only visible ones whose viewType is not one of five excluded
 * types. They are shown through CollectionSearchByAdapter, which calls back itemSelected. The
 * choice is stored in the wishlist or the collection setting, depending on
 * CollectionData.isWishlist. The activity then returns RESULT_OK with request extra 2025 and
 * finishes.
 */
package com.elnedex.music.main

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCollectionSearchByBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem

class CollectionSearchByActivity : BaseActivity() {

    private lateinit var binding: ActivityCollectionSearchByBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCollectionSearchByBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setup the toolbar
        setupToolbar(
            R.id.tb_change_main, "Search By"
        )

        // filter out all the fields that cannot be searched against
        val fieldItems : List<FieldItem> = Config.fieldItems.filter { it.isVisible && it.viewType !in listOf("drilldown", "toggle", "dateadded", "currencypicker", "datepicker") }

        // setup the selection list
        with (binding.rvCollectionSearchBy) {
            layoutManager = LinearLayoutManager(this@CollectionSearchByActivity)
            adapter = CollectionSearchByAdapter(fieldItems, object : CollectionSearchByListener {
                // handles the user tapping a field to select as the search by
                override fun itemSelected(item: FieldItem) {
                    // update the corresponding search by
                    if (CollectionData.isWishlist) {
                        // Only one of the two search-by settings changes per tap, and what is
                        // stored is the field's columnName.
                        Config.wishlistSearchBy = item.columnName
                    } else {
                        Config.collectionSearchBy = item.columnName
                    }
                    // Finishing right away means one tap both saves and closes; leaving with back
                    // instead keeps both settings unchanged and returns no RESULT_OK.
                    val resultIntent = Intent()
                    resultIntent.putExtra("request", 2025)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            })
        }
    }
}
