/*
 * Shows a list of FAQ questions read from the bundled faq.json asset and opens FaqAnswerActivity
 * for the tapped one. onCreate parses the asset into FaqRow items and hands them to the nested
 * FaqRecyclerAdapter. The adapter reports a tapped row's index through FaqTouchListener. The
 * activity then looks up that index in the same list and passes the question and answer on as
 * intent extras. Opening this screen also triggers the read_faq achievement banner.
 */
package com.elnedex.music.menu

import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.elnedex.music.R
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.databinding.ActivityFaqBinding
import com.elnedex.music.databinding.ItemFaqQuestionRowBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FaqRow
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString

class FaqActivity : BaseActivity() {

    private lateinit var binding: ActivityFaqBinding

    /**
     * Draws one question per row and reports only the row index, leaving the lookup of the answer
     * to the listener.
     */
    class FaqRecyclerAdapter(
        private var items: List<FaqRow>,
        val listener: FaqTouchListener
    ) : RecyclerView.Adapter<FaqRecyclerAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemFaqQuestionRowBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            ItemFaqQuestionRowBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.binding.tvFaqQuestion.text = items[position].question
            // The index passed is the one from this bind, and it points into the same list the
            // activity holds.
            holder.itemView.setOnClickListener {
                listener.itemSelected(position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFaqBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_faq, getString(R.string.toolbar_faq))
        Achievements.showAchievementBanner("read_faq", this)

        // json list of the FAQ questions
        val stream = assets.open("faq.json")
        // The asset must be a JSON array of objects, and each object's question and answer values
        // go through asString. Keys other than these two are ignored. For example, an array of
        // three objects gives three FaqRow items in the same order.
        val listItems: List<FaqRow> = ObjectMapper().readValue<List<Map<String, Any>>>(stream.reader())
            .map {
                FaqRow(
                    RowType.FAQ_ROW,
                    (it["question"]).asString(),
                    (it["answer"]).asString()
                )
            }
        binding.faqRecyclerView.addDivider()
        binding.faqRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter and this listener share listItems, so an index reported by the adapter
        // selects the matching question and answer here.
        binding.faqRecyclerView.adapter =
            FaqRecyclerAdapter(listItems, object : FaqTouchListener {
                override fun itemSelected(position: Int) {
                    val intent =
                        Intent(this@FaqActivity, FaqAnswerActivity::class.java)
                    // The extra keys question and answer must match the ones FaqAnswerActivity
                    // reads.
                    intent.putExtra(
                        "question",
                        listItems[position].question
                    )
                    intent.putExtra("answer", listItems[position].answer)
                    startActivity(intent)
                }
            })
    }
}
