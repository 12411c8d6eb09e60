/*
 * Shows a list of field types read from the bundled custom_field_types.json asset and returns the
 * tapped one to the calling activity. onCreate parses the asset with Jackson into a list of maps.
 * It wraps each map in a CustomFieldType together with a drawable id looked up from its "image"
 * entry, and hands the list to the nested adapter. A tap on a row goes through
 * FieldTypeTouchListener to onCreate's anonymous listener, which sets an OK result carrying the
 * item and request code 2000, then finishes.
 */
package com.elnedex.music.customcollection

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFieldTypeBinding
import com.elnedex.music.databinding.ItemFieldTypeBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString

class FieldTypeActivity : BaseActivity() {
    private lateinit var binding: ActivityFieldTypeBinding
    var fieldItem = FieldItem()

    /**
     * Inside this activity the plain name FieldTypeAdapter resolves to this nested class, not to
     * the top-level adapter of the same name in this package, which takes strings.
     */
    class FieldTypeAdapter(
        private val items: List<CustomFieldType>,
        private val listener: FieldTypeTouchListener
    ) : RecyclerView.Adapter<FieldTypeAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                ItemFieldTypeBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position], listener)
        }

        class ViewHolder(private val binding: ItemFieldTypeBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind(
                item: CustomFieldType,
                listener: FieldTypeTouchListener
            ) {
                binding.ivTypeIcon.setImageResource(item.image)
                val name = item.name
                // Name and description are joined with no separator, so any spacing must come from
                // the data; the bold span covers only the first name.length characters, so a name
                // of "Text" makes indices 0 to 4 bold.
                val spannableString = SpannableString(name + item.description)
                val length = name.length
                spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.tvTypeDesc.text = spannableString
                binding.root.setOnClickListener { listener.itemSelected(item) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFieldTypeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_field_type, "Field Types")
        // The caller must pass a FieldItem under "field"; if that extra is missing, this cast
        // throws and the activity fails to open.
        fieldItem = intent.getSerializableExtra("field") as FieldItem
        val inputStream = applicationContext.assets.open("custom_field_types.json")
        val mapper = ObjectMapper()
        val items = mapper.readValue(
            inputStream.reader(),
            object : TypeReference<List<Map<String, Any?>>>() {})
            .map {
                CustomFieldType(
                    data = it,
                    image = resources.getIdentifier(
                        it["image"].asString(),
                        "drawable",
                        packageName
                    )
                )
            }
        binding.rvFieldType.layoutManager = LinearLayoutManager(this)
        binding.rvFieldType.addDivider()
        binding.rvFieldType.adapter = FieldTypeAdapter(items, object : FieldTypeTouchListener {
            override fun itemSelected(item: CustomFieldType) {
                val data = Intent()
                data.putExtra("data", item)
                // Request code 2000 lets the receiver tell this result apart from
                // FieldValuesActivity's, which uses 2001.
                data.putExtra("request", 2000)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
    }
}
