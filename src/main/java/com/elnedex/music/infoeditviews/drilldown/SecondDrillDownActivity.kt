/*
 * Lists the strings in fieldItem.values1 and, on a tap, opens ThirdDrillDownActivity with the
 * field and the chosen string. When that screen returns RESULT_OK, this activity sets RESULT_OK as
 * its own result. FirstDrillDownActivity receives that result once this screen finishes and uses
 * it to rebuild its list.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivitySecondDrillDownBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.ListRow
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider

class SecondDrillDownActivity : BaseActivity() {

    private lateinit var binding: ActivitySecondDrillDownBinding
    var fieldItem: FieldItem = FieldItem()
    private val startForResult = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Only records the result; the activity stays open, and if no OK ever arrives it
            // returns the default cancelled result.
            setResult(RESULT_OK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecondDrillDownBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // As in the first screen, a missing "fieldItem" extra makes the cast throw.
        this.fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_second_drill_down, fieldItem.fieldName)

        // Built once here; the rows are not refreshed after returning from the next screen.
        val listItems = fieldItem.values1.map {
            ListRow(type = RowType.STRING_CELL,
                    string = it)
        }

        val rv = binding.secondDrillDownRecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = SecondDrillDownAdapter(listItems, object : SecondDrillDownListener {
            override fun itemSelected(item: String) {
                startForResult.launch(Intent(this@SecondDrillDownActivity, ThirdDrillDownActivity::class.java).apply {
                    putExtra("fieldItem", fieldItem)
                    putExtra("selected_item", item)
                })
            }
        })
        rv.addDivider()
    }
}
