/*
 * Builds a checkbox list of filter values for one field, lets the user tick them, and writes the
 * ticked values back into a filter map in Config when the user goes back. onCreate reads the field
 * from the intent. populateData then picks the saved filter map by the "fromActivity" extra and
 * turns the field's toggle choices, fixed values, or values scanned from stored item JSON into
 * CheckRow entries. onCreate adds the header and select/deselect rows in front, groups long lists
 * by first letter behind a fast scroller, and hands the shared listItems to FilterRecyclerAdapter.
 * The adapter's view holders write checkbox changes straight into those rows, and onBackPressed
 * reads them later.
 */
package com.elnedex.music.menu.filter

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFilterItemSelectBinding
import com.elnedex.music.databinding.ItemGroupFooterBinding
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemMultiSelectRowBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.DividerItemDecorator
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.asStringList
import com.elnedex.music.helper.isInt
import com.reddit.indicatorfastscroll.FastScrollItemIndicator
import com.reddit.indicatorfastscroll.FastScrollerView
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterItemSelectActivity : BaseActivity() {
    private lateinit var binding: ActivityFilterItemSelectBinding
    /**
     * Replaced in onCreate by the "fieldItem" intent extra; populateData, onBackPressed and the
     * checkbox cells all read its columnName, viewType or values.
     */
    var fieldItem = FieldItem()
    /**
     * One list is shared by populateData, the coroutine in onCreate, the adapter and
     * onBackPressed. The adapter receives this same instance, so checkbox changes land here and
     * onBackPressed reads them without copying.
     */
    var listItems = mutableListOf<CheckRow>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFilterItemSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast throws if the caller passed no "fieldItem" extra, so every caller must supply
        // one.
        fieldItem = intent.getSerializableExtra("fieldItem") as FieldItem
        setupToolbar(R.id.tb_filter_select, fieldItem.fieldName)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Loading...", 300L)

        // Database reads and JSON parsing run on Dispatchers.Default. All view work happens inside
        // withContext(Dispatchers.Main). The screen's own scope ends the work when it is destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            // Besides returning the value rows, populateData has already appended the no_data
            // header, cell and footer to listItems, unless the column is date_added.
            val list = populateData()
            // Inserting at index 0 places the header, "Select All" and "Deselect All" ahead of the
            // no_data group, giving the order header, Select All, Deselect All, header, no_data,
            // footer, then the value rows.
            listItems.addAll(
                0, arrayListOf(
                    CheckRow(RowType.HEADER),
                    CheckRow(RowType.STRING_CELL, "Select All"),
                    CheckRow(RowType.STRING_CELL, "Deselect All")
                )
            )

            withContext(Dispatchers.Main) {

                val myLayoutManager = LinearLayoutManager(this@FilterItemSelectActivity)

                // Letter sections and the fast scroller appear only for more than 25 value rows;
                // with 25 or fewer, the rows are appended as they are, with no extra header.
                if (list.size > 25) {
                    val rowsByLetter = LinkedHashMap<String, MutableList<CheckRow>>()
                    for (i in list) {
                        // The key is the first character uppercased when it is a letter, otherwise
                        // "#". So "abba" and "ABBA" both go under "A", while "1999" and an empty
                        // string go under "#".
                        val key = when {
                            i.string.isEmpty() -> "#"
                            i.string.first().isLetter() -> i.string.first().toString()
                                .uppercase(Locale.getDefault())

                            else -> "#"
                        }
                        if (!rowsByLetter.containsKey(key)) {
                            rowsByLetter[key] = mutableListOf()
                        }
                        rowsByLetter[key]?.add(i)
                    }

                    // With a single key, for example 30 rows that all start with "T", sections
                    // would add nothing, so the rows follow one plain header instead.
                    if (rowsByLetter.size > 1) {
                        // Keys sort in plain string order, so "#" comes before "A".
                        val sortedKeys = rowsByLetter.keys.sorted()
                        for (key in sortedKeys) {
                            listItems.add(CheckRow(RowType.SECTION_HEADER, key))
                            listItems.addAll(rowsByLetter.getOrDefault(key, emptyList()))
                        }

                        // Picking an indicator first stops any fling, then scrolls so the chosen
                        // section header sits at the top with zero offset.
                        binding.ibFilterSelect.itemIndicatorSelectedCallbacks +=
                            object : FastScrollerView.ItemIndicatorSelectedCallback {
                                override fun onItemIndicatorSelected(
                                    indicator: FastScrollItemIndicator,
                                    indicatorCenterY: Int,
                                    itemPosition: Int,
                                ) {
                                    binding.rvFilterSelect.stopScroll()
                                    myLayoutManager.scrollToPositionWithOffset(itemPosition, 0)
                                }
                            }

                        // The lambda returns an indicator only for SECTION_HEADER rows and null
                        // for every other row, so the scroller lists one entry per letter section.
                        binding.ibFilterSelect.setupWithRecyclerView(
                            binding.rvFilterSelect, { position ->
                                val row = listItems[position]
                                if (row.type == RowType.SECTION_HEADER) {
                                    (row)
                                } else {
                                    null
                                }?.let { item ->
                                    val firstChar = item.string.substring(0, 1)
                                    // Section keys are always "#" or a single letter, so the
                                    // first-character substring always has a character to take.
                                    FastScrollItemIndicator.Text(
                                        if (firstChar.isInt()) {
                                            "#"
                                        } else {
                                            // NFD splits an accented letter into its base letter
                                            // and a combining mark, so a section "É" shows on the
                                            // scroller as "E".
                                            Normalizer.normalize(item.string, Normalizer.Form.NFD)
                                                .substring(0, 1).uppercase(Locale.getDefault())
                                        }
                                    )
                                }
                            }
                        )

                    } else {
                        listItems.add(CheckRow(RowType.HEADER))
                        listItems.addAll(list)
                    }
                } else {
                    listItems.addAll(list)
                }

                loadingDialog.dismissDialog()

                // The !! throws if R.drawable.divider cannot be loaded.
                val dividerDrawable = AppCompatResources.getDrawable(
                    this@FilterItemSelectActivity, R.drawable.divider
                )!!
                val dividerItemDecoration = DividerItemDecorator(dividerDrawable)
                binding.rvFilterSelect.addItemDecoration(dividerItemDecoration)
                binding.rvFilterSelect.layoutManager = myLayoutManager
                // The adapter is attached only once listItems is complete and the loading dialog
                // is dismissed, so the list never appears half built.
                binding.rvFilterSelect.adapter = FilterRecyclerAdapter(listItems)
            }
        }
    }

    /**
     * Builds the value rows for the field and, as a side effect, appends the no_data group to
     * listItems. The saved filter list for this column is used only to set each row's isChecked.
     */
    private fun populateData(): List<CheckRow> {

        // A missing "fromActivity" extra falls back to 2046, which no branch names, so it reads
        // Config.filterItems. The extra is compared with Int literals, so only an Int extra can
        // select 2014 or 2043.
        val fromActivity = intent.getSerializableExtra("fromActivity") ?: 2046
        val fieldFiltersList: ArrayList<String> = when (fromActivity) {
            2014 -> {
                Config.dbFilterItems[fieldItem.columnName] ?: arrayListOf()
            }

            2043 -> {
                Config.wishlistFilterItems[fieldItem.columnName] ?: arrayListOf()
            }
            else -> {
                Config.filterItems[fieldItem.columnName] ?: arrayListOf()
            }
        }

        // Hide the NA entry for "date_added"
        if (fieldItem.columnName != "date_added") {
            // The no_data cell starts checked when the saved filter for this column already holds
            // "no_data".
            listItems.addAll(
                listOf(
                    CheckRow(RowType.HEADER),
                    CheckRow(
                        RowType.CHECKED_CELL,
                        "no_data",
                        isChecked = fieldFiltersList.contains("no_data")
                    ),
                    CheckRow(RowType.FOOTER)
                )
            )
        }

        val database = AppDataBase.getInstance(this)
        // CollectionData.isWishlist() decides which stored list is scanned; each entry is kept as
        // its raw JSON string.
        val collectionItems = if (CollectionData.isWishlist()) {
            database.itemDao().getWishlist().map { it.jsonString }
        } else {
            database.itemDao().getCollection().map { it.jsonString }
        }

        val listOfAllValues = ArrayList<Any?>()

        return when {
            // Branch order matters. A toggle field always offers Yes and No, even if it also has
            // fixed values. Otherwise, fixed values are offered in their declared order. Stored
            // items are scanned only when neither applies.
            fieldItem.viewType == "toggle" -> {
                listOf("Yes", "No").map { item ->
                    CheckRow(
                        RowType.CHECKED_CELL,
                        item,
                        fieldItem,
                        fieldFiltersList.contains(item)
                    )
                }.toMutableList()

            }

            (fieldItem.values.isNotEmpty()) -> {

                fieldItem.values.map { item ->
                    CheckRow(
                        RowType.CHECKED_CELL,
                        item,
                        fieldItem,
                        fieldFiltersList.contains(item)
                    )
                }.toMutableList()
            }

            else -> {

                // Each stored item is parsed into a map, and the value under the field's
                // columnName is collected; list-valued fields add one value per entry.
                for (item in collectionItems) {
                    val mapper = ObjectMapper()
                    val typeRef = object : TypeReference<Map<String, Any?>>() {}

                    val map: Map<String, Any?> = mapper.readValue(item, typeRef)
                    when (fieldItem.viewType) {
                        "datepickeryear", "shorttext" -> {
                            // For the "Comic Books" display, the "Issue Number" field is collected
                            // as text; every other datepickeryear or shorttext value goes through
                            // asInt.
                            if (Config.displayName == "Comic Books" && fieldItem.fieldName == "Issue Number") {
                                listOfAllValues.add(map[fieldItem.columnName].asString())
                            } else {
                                listOfAllValues.add(map[fieldItem.columnName].asInt())
                            }
                        }

                        "drilldown" -> {
                            val values = map[fieldItem.columnName].asMapList()
                            // drilldown and multiplenamesearch values are lists of maps, each
                            // formatted with Format.audioString or Format.personName;
                            // multiselectsearch lists are added as they are.
                            listOfAllValues.addAll(values.map { Format.audioString(it) }.toTypedArray())
                        }

                        "dateadded" -> {
                            val value = Format.dateAddedForFilter(map[fieldItem.columnName].asString())
                            listOfAllValues.add(value)
                        }

                        "multiselectsearch" -> {
                            val values = map[fieldItem.columnName].asStringList()
                            listOfAllValues.addAll(values.toTypedArray())
                        }

                        "multiplenamesearch" -> {
                            val values = map[fieldItem.columnName].asMapList()
                            listOfAllValues.addAll(values.map { Format.personName(it) }.toTypedArray())
                        }

                        else -> {
                            listOfAllValues.add(map[fieldItem.columnName].asString())
                        }
                    }
                }

                // Values whose text is blank or exactly "0" are dropped, so the list never offers
                // 0 as a choice, whether the 0 came from asInt or was stored.
                listOfAllValues.removeIf { it.toString().isBlank() || it.toString() == "0" }

                when (fieldItem.viewType) {
                    "datepicker" -> {
                        // Duplicates are removed by toSet before sorting, and dates are ordered by
                        // Format.stringToDate rather than by their text.
                        val sortedDates = listOfAllValues.toSet().sortedBy {
                            Format.stringToDate(it.toString())
                        }.toSet()  // Workaround to remove dups
                        sortedDates.map {
                            CheckRow(
                                RowType.CHECKED_CELL,
                                it.toString(),
                                fieldItem,
                                fieldFiltersList.contains(it.toString())
                            )
                        }.toMutableList()
                    }
                    "shorttext" -> {
                        // shorttext values are ordered by asInt, so "9" comes before "10". Each
                        // row stores asString of its value, and its checked state is matched on
                        // that same string.
                        listOfAllValues.toSet().sortedBy {
                            it.asInt()
                        }.map {
                            CheckRow(
                                RowType.CHECKED_CELL,
                                it.asString(),
                                fieldItem,
                                fieldFiltersList.contains(it.asString())
                            )
                        }
                    }

                    else -> {
                        // Every other type, datepickeryear and dateadded included, is ordered by
                        // toString, so numbers sort as text: "10" comes before "9".
                        listOfAllValues.toSet().sortedBy {
                            it.toString()
                        }.map {
                            CheckRow(
                                RowType.CHECKED_CELL,
                                it.toString(),
                                fieldItem,
                                fieldFiltersList.contains(it.asString())
                            )
                        }.toMutableList()
                    }
                }
            }
        }
    }

    /**
     * Saves the checked rows' strings, "no_data" included, under this column in the filter map
     * that populateData's "fromActivity" rule chose. It then returns RESULT_OK with "request" set
     * to 2022.
     */
    override fun onBackPressed() {

        val fromActivity = intent.getSerializableExtra("fromActivity") ?: 2046
        when (fromActivity) {
            2014 -> {
                val filter = Config.dbFilterItems
                filter[fieldItem.columnName] =
                    ArrayList(
                        listItems.filter { it.isChecked == true }.map { it.string }
                    )

                // An empty selection removes the column's key rather than storing an empty list.
                // For example, pressing Deselect All and then going back leaves no entry for the
                // column.
                if ((filter[fieldItem.columnName] as ArrayList<*>).size == 0)
                    filter.remove(fieldItem.columnName)

                Config.dbFilterItems = filter
            }
            2043 -> {
                val filter = Config.wishlistFilterItems
                filter[fieldItem.columnName] =
                    ArrayList(
                        listItems.filter { it.isChecked == true }.map { it.string }
                    )
                if ((filter[fieldItem.columnName] as ArrayList<*>).size == 0)
                    filter.remove(fieldItem.columnName)

                Config.wishlistFilterItems = filter
            }
            else -> {
                val filter = Config.filterItems
                filter[fieldItem.columnName] =
                    ArrayList(
                        listItems.filter { it.isChecked == true }.map { it.string }
                    )

                if ((filter[fieldItem.columnName] as ArrayList<*>).size == 0)
                    filter.remove(fieldItem.columnName)

                Config.filterItems = filter
            }
        }

        val intent = Intent()
        intent.putExtra("request", 2022)
        setResult(RESULT_OK, intent)

        super.onBackPressed()
    }

    /**
     * Each row maps to a view type by its layout resource ID, so getItemViewType and
     * onCreateViewHolder must name the same four layouts. The adapter reads the list it is given
     * and changes that list's rows in place.
     */
    class FilterRecyclerAdapter(private val items: List<CheckRow>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val holder: RecyclerView.ViewHolder

            if (viewType == R.layout.item_multi_select_row) {
                val binding = ItemMultiSelectRowBinding.inflate(inflater, parent, false)
                holder = CheckedCellViewHolder(binding)
            } else if (viewType == R.layout.item_simple_text) {
                val binding = ItemSimpleTextBinding.inflate(inflater, parent, false)
                holder = StringCellViewHolder(binding)
            } else if (viewType == R.layout.item_group_footer) {
                val binding = ItemGroupFooterBinding.inflate(inflater, parent, false)
                holder = FooterViewHolder(binding)
            } else {
                val binding = ItemGroupHeaderBinding.inflate(inflater, parent, false)
                holder = HeaderViewHolder(binding)
            }

            return holder
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * HEADER and SECTION_HEADER both fall to the else branch and share the group header
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position].type) {
                RowType.CHECKED_CELL -> {
                    R.layout.item_multi_select_row
                }
                RowType.STRING_CELL -> {
                    R.layout.item_simple_text
                }
                RowType.FOOTER -> {
                    R.layout.item_group_footer
                }
                else -> {
                    R.layout.item_group_header
                }
            }
        }

        /**
         * Dispatching on holder.itemViewType keeps each cast matched to the holder that
         * onCreateViewHolder built for that layout ID.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                R.layout.item_multi_select_row -> {
                    (holder as CheckedCellViewHolder).bind(items[position])
                }
                R.layout.item_simple_text -> {
                    (holder as StringCellViewHolder).bind(items[position].string)
                }
                R.layout.item_group_footer -> {
                    (holder as FooterViewHolder).bind()
                }
                else -> {
                    (holder as HeaderViewHolder).bind(items[position].string)
                }
            }
        }

        /**
         * Centered text cell used for the "Select All" and "Deselect All" rows.
         */
        inner class StringCellViewHolder(private val binding: ItemSimpleTextBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind(cellText: String) {
                binding.itemSimpleTextTvTitle.text = cellText
                binding.itemSimpleTextTvTitle.gravity = Gravity.CENTER
                binding.itemSimpleTextTvTitle.setOnClickListener {
                    // Only the "Select All" text checks rows, and only checkbox rows. Any other
                    // string cell clears every row.
                    if (items[this.adapterPosition].string == "Select All") {
                        for (i in items.filter { it.type == RowType.CHECKED_CELL }) {
                            i.isChecked = true
                        }
                    }
                    else {
                        for (i in items) {
                            i.isChecked = false
                        }
                    }
                    println("STop")
                    // A full refresh is needed because one tap changes many rows; the checkbox
                    // cells then rebind from the updated isChecked values.
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Shows the row's string as a group title, for both the top headers and the letter section
         * headers.
         */
        inner class HeaderViewHolder(private val binding: ItemGroupHeaderBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind(headerTitle: String) {
                binding.tvTitleItemGroupedHeader.text = headerTitle
                binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
            }
        }

        /**
         * Footer under the no_data cell. It shows the fixed R.string.filter_item_select_na_message
         * text, and its divider is hidden but still takes its space.
         */
        inner class FooterViewHolder(private val binding: ItemGroupFooterBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind() {
                binding.tvItemGroupedFooter.text = itemView.context.getString(R.string.filter_item_select_na_message)
                binding.divItemGroupedHeader.visibility = View.INVISIBLE
            }
        }

        /**
         * Checkbox cell. Its label is formatted by the field's viewType, and its checked state
         * lives in the CheckRow rather than in the view.
         */
        inner class CheckedCellViewHolder(private val binding: ItemMultiSelectRowBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind(item: CheckRow) {
                var cellText = when (item.field.viewType) {
                    "datepicker" -> {
                        Format.dateString(item.string)
                    }
                    "currencypicker" -> {
                        Format.currencyString(item.string)
                    }
                    "dateadded" -> {
                        Format.dateString(item.string)
                    }
                    else ->
                        "${item.string}${item.field.appendText}"
                }
                // The stored "no_data" value shows as "N/A" only when the formatted text is
                // exactly "no_data".
                if (cellText == "no_data") {
                    cellText = "N/A"
                }
                with(binding.cbMultiSelect) {

                    // These padding values are raw pixels and are not scaled for screen density.
                    setPadding(25, 0, 60, 0)

                    text = cellText
                    isChecked = item.isChecked

                    // The listener finds its row through adapterPosition at the moment of the
                    // change, so a recycled view updates the row it currently shows, and
                    // onBackPressed later reads that state.
                    setOnCheckedChangeListener { _, isChecked ->
                        items[this@CheckedCellViewHolder.adapterPosition].isChecked = isChecked
                    }
                }
            }
        }
    }

}
