/*
 * Adapter that shows a list of feature strings, one bound row per entry, and adds a bullet at bind
 * time. It is open, so a subclass can reuse the same view holder and binding.
 */
package com.elnedex.music.inapp

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemFeatureRowBinding

/**
 * One bulleted text row per feature. The sale screen's adapter shares this row logic.
 */
open class UnlockUnlimitedRecyclerAdapter(private val features: List<String>) :
    RecyclerView.Adapter<UnlockUnlimitedRecyclerAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemFeatureRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemFeatureRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int = features.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvFeature.text = "\u2022  ${features[position]}"
    }
}
