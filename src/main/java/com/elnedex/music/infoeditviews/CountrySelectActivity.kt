/*
 * Lets the user pick one country name for the calling field editor and returns it. onCreate reads
 * the FieldItem extra and turns every ISO country code into its name in the device language. The
 * names are sorted case-insensitively and grouped by their upper-cased first letter, so the list
 * gets one SECTION_HEADER row before each group's STRING_CELL rows. A tap puts the row's text, the
 * same FieldItem and request 2036 in a RESULT_OK intent and finishes.
 */
package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCountrySelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.ListRow
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import java.util.Locale

/**
 * Picks a country by its display name. Countries are sorted and grouped under letter headers.
 */
class CountrySelectActivity : BaseActivity() {

    private lateinit var binding: ActivityCountrySelectBinding
    var fieldItem = FieldItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCountrySelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The caller must pass a FieldItem under "fieldItem"; the cast has no fallback.
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_country_select, fieldItem.fieldName)

        val listItems = mutableListOf<ListRow>()
        // groupBy keeps the sorted order inside each group and orders groups by first appearance.
        // Because the sort uses plain string order on lowercase names, names starting with an
        // accented letter come after "z" and get their own header.
        Locale.getISOCountries().map { Locale("", it).displayCountry }
            .sortedBy { it.lowercase() }
            .groupBy { it.first().uppercase() }
            .forEach { (letter, countries) ->
                listItems.add(ListRow(RowType.SECTION_HEADER, letter))
                listItems.addAll(countries.map { ListRow(RowType.STRING_CELL, it) })
            }

        binding.rvCountrySelect.layoutManager = LinearLayoutManager(this)
        // Positions count the header rows, so they index listItems directly.
        binding.rvCountrySelect.adapter = CountrySelectAdapter(listItems, fieldItem, object : CountrySelectTouchListener {
            override fun itemSelected(position: Int) {
                val i = Intent()
                i.putExtra("data", listItems[position].string)
                i.putExtra("fieldItem", fieldItem)
                // 2036 is the same request code that SegmentActivity, PriceActivity and
                // SingleItemSearchActivity send with a single string in "data".
                i.putExtra("request", 2036)
                setResult(RESULT_OK, i)
                finish()
            }
        })
        binding.rvCountrySelect.addDivider()
    }
}
