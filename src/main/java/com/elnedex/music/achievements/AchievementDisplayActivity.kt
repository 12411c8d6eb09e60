/*
 * Shows the fixed list from Achievements.all in a divided vertical list. Each row reads its earned
 * flag from storage when it is bound, not when the screen opens. After setContentView and the
 * toolbar, the divider, layout manager and adapter are attached.
 */
package com.elnedex.music.achievements

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityAchievementDisplayBinding
import com.elnedex.music.databinding.ItemSubtitleRowBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.addDivider

/** Lists every achievement; earned ones are ticked, the rest dimmed. */
class AchievementDisplayActivity : BaseActivity() {

    private lateinit var binding: ActivityAchievementDisplayBinding

    /**
     * Keeps the list exactly as given and holds no earned state of its own, so row order and count
     * come straight from Achievements.all.
     */
    class AchievementAdapter(private val items: List<Achievements.Achievement>) :
        RecyclerView.Adapter<AchievementAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemSubtitleRowBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemSubtitleRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The flag is read on every bind rather than cached, so a row scrolled into view
            // reflects what is stored at that moment.
            val earned = Achievements.isEarned(item.id)
            holder.binding.tvTitleInfoSubtitle.text = if (earned) "${item.title} ✓" else item.title
            holder.binding.tvDetailInfoSubtitle.text = item.detail
            // Alpha is set in both branches because holders are recycled; setting it only for
            // unearned rows would leave a reused row dimmed after it shows an earned one.
            holder.itemView.alpha = if (earned) 1f else 0.5f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAchievementDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_achievements, "Achievements")

        binding.rvAchievements.addDivider()
        binding.rvAchievements.layoutManager = LinearLayoutManager(this)
        binding.rvAchievements.adapter = AchievementAdapter(Achievements.all)
    }
}
