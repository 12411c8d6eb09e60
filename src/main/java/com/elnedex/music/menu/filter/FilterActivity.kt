/*
 * Lists each visible, non-multiline field with a count of its selected filter values. The counts
 * come from one of three Config maps, chosen by the "fromActivity" extra. Tapping a field opens
 * FilterItemSelectActivity with the same extra, and a 2022 reply makes the list rebind and read
 * the counts afresh. Clear all empties the chosen map. Back applies the filters on an IO coroutine
 * behind a loading dialog and finishes with 2019.
 */
package com.elnedex.music.menu.filter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFilterBinding
import com.elnedex.music.databinding.ItemRightDetailBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.addDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The filterable fields with how many values each has selected. "fromActivity" picks the filter
 * map: 2046 collection, 2043 wishlist, 2014 catalog search.
 */
class FilterActivity : BaseActivity() {
    private lateinit var binding: ActivityFilterBinding
    /**
     * A missing extra falls back to this collection value.
     */
    private var fromActivity = 2046

    // FilterItemSelectActivity has already stored its selection; 2022 only refreshes the counts
    private val activityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.data?.getIntExtra("request", 0) == 2022) binding.rvFilter.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_filter, "Filter")

        // Set before the adapter is built, because every bind reads it through filterItems.
        fromActivity = intent.getIntExtra("fromActivity", 2046)
        // Invisible fields and multiline fields get no filter row.
        val fields = Config.fieldItems.filter { it.isVisible && it.viewType != "multiline" }
        binding.rvFilter.addDivider()
        binding.rvFilter.layoutManager = LinearLayoutManager(this)
        binding.rvFilter.adapter = FilterFieldAdapter(fields)
    }

    /**
     * Any code other than 2014 or 2043 uses the collection map.
     */
    private fun filterItems(): Map<String, List<*>> = when (fromActivity) {
        2014 -> Config.dbFilterItems
        2043 -> Config.wishlistFilterItems
        else -> Config.filterItems
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filter_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.clear_all) return super.onOptionsItemSelected(item)
        // The catalog search map is simply replaced with an empty HashMap. The collection and
        // wishlist go through CollectionData.clearFilters, where true means the wishlist.
        if (fromActivity == 2014) {
            Config.dbFilterItems = HashMap()
            binding.rvFilter.adapter?.notifyDataSetChanged()
        } else CoroutineScope(Dispatchers.Main).launch {
            CollectionData.clearFilters(this@FilterActivity, fromActivity == 2043)
            binding.rvFilter.adapter?.notifyDataSetChanged()
        }
        return true
    }

    // Applies the filters to the list (not for the catalog search) and returns 2019
    override fun onBackPressed() {
        // super.onBackPressed is not called; finish inside the coroutine closes the screen once
        // filtering is done.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Applying Filters...")
        // Filtering runs off the main thread, and the dialog close, result and finish switch back
        // to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // The catalog search only passes its map back, and no filtering runs here for it.
            if (fromActivity != 2014) CollectionData.applyFilters(fromActivity == 2043, this@FilterActivity)
            withContext(Dispatchers.Main) {
                loadingDialog.dismissDialog()
                setResult(RESULT_OK, Intent().putExtra("request", 2019))
                finish()
            }
        }
    }

    inner class FilterFieldAdapter(private val items: List<FieldItem>) :
        RecyclerView.Adapter<FilterFieldAdapter.ViewHolder>() {

        inner class ViewHolder(val binding: ItemRightDetailBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemRightDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val field = items[position]
            // The count is read from Config on every bind; none selected shows nothing
            val count = filterItems()[field.columnName]?.size ?: 0
            holder.binding.tvTitleItemRightDetail.text = field.fieldName
            holder.binding.tvDetailItemRightDetail.text = if (count > 0) count.toString() else ""
            holder.itemView.setOnClickListener {
                val intent = Intent(this@FilterActivity, FilterItemSelectActivity::class.java)
                // Sent as an intent extra, so FieldItem must be Serializable or Parcelable.
                intent.putExtra("fieldItem", field)
                intent.putExtra("fromActivity", fromActivity)
                // Launched through the registered launcher, so the 2022 reply reaches
                // activityForResult.
                activityForResult.launch(intent)
            }
        }
    }
}
