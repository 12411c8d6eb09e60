/*
 * Loads the fields stored for the collection named name into one mutable list, or starts it with a
 * single blank row. Each row then edits that list in place. Type and date-style pickers are opened
 * for the row recorded in editing, and their answer is written back to that row. save drops
 * unnamed rows and gives each field a unique column. It stores the config, then hands off to
 * MainActivity for a new collection, or rebuilds the app config and finishes for an existing one.
 */
package com.elnedex.music.customcollection

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCustomizeFieldsBinding
import com.elnedex.music.databinding.ItemCustomFieldBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.setVisible
import com.elnedex.music.main.MainActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Edits the field list of a new custom collection ("new_collection", "name") or of the current
 * custom collection (opened from settings, no extras) and saves it as a custom config.
 */
class CustomizeFieldsActivity : BaseActivity() {
    private lateinit var binding: ActivityCustomizeFieldsBinding
    private var newCollection = false
    private var name = ""
    /**
     * The single source the rows write to: typed names, picked types and date styles all land
     * here, and save reads only this list.
     */
    private val fields = mutableListOf<FieldItem>()
    /**
     * Index of the row whose picker is open; it must be set before launching, because the result
     * callback applies the answer to this index.
     */
    private var editing = 0

    // A date field's style also picks its view type.
    private val dateStyles = mapOf("Full" to "datepicker", "Month and Year" to "datepickermonthyear", "Year" to "datepickeryear")

    /**
     * Parsed on first use and keyed by view_type, so a bound row can show a type's display name; a
     * view type with no entry is shown raw.
     */
    private val typeNames by lazy {
        ObjectMapper().readValue(assets.open("custom_field_types.json"), object : TypeReference<List<Map<String, Any?>>>() {})
            .associate { it["view_type"].asString() to it["name"].asString() }
    }

    private val activityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data
        if (it.resultCode == RESULT_OK && data != null) {
            // 2000 carries a CustomFieldType whose view type replaces the row's. 2001 carries a
            // date-style label, which sets both the style and the matching date view type.
            when (data.getIntExtra("request", 0)) {
                2000 -> fields[editing].viewType = (data.getSerializableExtra("data") as CustomFieldType).viewType
                2001 -> fields[editing].apply {
                    dateStyle = data.getStringExtra("data").asString()
                    // For example, "Year" gives datepickeryear, while a missing or unknown label
                    // falls back to the full datepicker.
                    viewType = dateStyles[dateStyle] ?: "datepicker"
                }
            }
            binding.rvCustomFields.adapter?.notifyItemChanged(editing)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomizeFieldsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        newCollection = intent.getBooleanExtra("new_collection", false)
        // A screen opened without extras takes the current collection's name; this name is also
        // the key for finding the stored config here and in save.
        name = if (newCollection) intent.getStringExtra("name").asString() else Config.getDisplayName()
        setupToolbar(R.id.tb_customize_fields, name)

        Config.customConfigs.find { it["display_name"] == name }?.get("fields").asMapList()
            .mapTo(fields) { FieldItem.fromMap(it) }
        // A new collection, or a stored one with no fields, gets one empty row so there is
        // something to type into.
        if (fields.isEmpty()) fields.add(FieldItem())

        binding.rvCustomFields.layoutManager = LinearLayoutManager(this)
        binding.rvCustomFields.addDivider()
        binding.rvCustomFields.adapter = FieldsAdapter()
    }

    inner class FieldsAdapter : RecyclerView.Adapter<FieldsAdapter.ViewHolder>() {

        // Each row is its own TouchListener, so callbacks act on the row's current position.
        inner class ViewHolder(val binding: ItemCustomFieldBinding) : RecyclerView.ViewHolder(binding.root), TouchListener {
            init {
                binding.etFieldName.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) { }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        nameChanged(s.toString())
                    }
                })
                binding.tvFieldType.setOnClickListener { typeSelected() }
                binding.tvFieldStyle.setOnClickListener { styleSelected() }
            }

            override fun nameChanged(name: String) {
                // adapterPosition is -1 while the holder is not bound to a row; the guard keeps
                // such a call from indexing the list with -1.
                if (adapterPosition >= 0) fields[adapterPosition].fieldName = name
            }

            override fun typeSelected() = pick(FieldTypeActivity::class.java)

            override fun styleSelected() = pick(FieldValuesActivity::class.java)

            private fun pick(screen: Class<*>) {
                if (adapterPosition < 0) return
                editing = adapterPosition
                // The row's current FieldItem travels as an extra, and the answer comes back
                // through activityForResult.
                activityForResult.launch(Intent(this@CustomizeFieldsActivity, screen).putExtra("field", fields[editing]))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(ItemCustomFieldBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun getItemCount(): Int = fields.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val field = fields[position]
            // A date field is recognised by its view type alone: style is the label whose mapped
            // type matches, or null for any other field. For example, "datepickermonthyear" gives
            // "Month and Year".
            val style = dateStyles.entries.find { it.value == field.viewType }?.key
            holder.binding.etFieldName.setText(field.fieldName)
            // Every date variant shows the one "datepicker" type name, because the variant appears
            // on the style line instead.
            holder.binding.tvFieldType.text = "Type: ${typeNames[if (style != null) "datepicker" else field.viewType] ?: field.viewType}"
            holder.binding.tvFieldStyle.text = "Date Style: $style"
            holder.binding.tvFieldStyle.setVisible(style != null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.customize_fields_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_field -> {
                fields.add(FieldItem())
                // Only the new last row is announced, so existing rows, and the text typed into
                // them, are not rebound.
                binding.rvCustomFields.adapter?.notifyItemInserted(fields.size - 1)
                binding.rvCustomFields.scrollToPosition(fields.size - 1)
                true
            }
            R.id.save -> {
                save()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun save() {
        // Rows with blank names are left out of the saved config, though they stay on screen.
        val named = fields.filter { it.fieldName.isNotBlank() }
        if (named.isEmpty()) {
            Helper.showSimpleAlert("No Fields", "Give at least one field a name.", this)
            return
        }
        // Kept fields keep their column, so stored values stay; new ones get a unique column
        // made from the name.
        val used = mutableSetOf<String>()
        // Fields that already have a column go first, so they claim their names before new fields
        // derive theirs. For example, an existing "title" plus a new field named "Title" makes the
        // new one "title_2", and a second new one "title_3".
        named.sortedBy { it.columnName.isEmpty() }.forEach {
            // A derived column is the trimmed, lowercased name with every character outside a-z
            // and 0-9 turned into "_". For example, " Release Year! " becomes "release_year_".
            val base = it.columnName.ifEmpty { it.fieldName.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "_") }
            var column = base
            var n = 2
            while (!used.add(column)) column = base + "_" + n++
            it.columnName = column
        }
        // A stored config keeps all its keys and has only "fields" replaced. A new one gets an id
        // one above the highest known id and never below 1001: a highest id of 12 gives 1001, and
        // 1004 gives 1005.
        val config = (Config.customConfigs.find { it["display_name"] == name } ?: mapOf(
            "id" to maxOf(1000, Config.allConfigs.maxOfOrNull { it["id"].asInt() } ?: 0) + 1,
            "table_prefix" to "custom",
            "display_name" to name,
            "singular_name" to name,
            "plural_name" to name,
            "free_trial_scans" to 15
        )) + ("fields" to named.map { it.toMap() })
        Config.saveCustomConfig(config)

        if (newCollection) {
            // The display name is switched before MainActivity is brought back to the top of the
            // stack with request 2005.
            Config.setDisplayName(name)
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("request", 2005)
            startActivity(intent)
        } else {
            // The open collection's field items are rebuilt before settings reports 2023.
            val loadingDialog = LoadingDialog(this)
            loadingDialog.showLoadingDialog("Saving...")
            CoroutineScope(Dispatchers.Main).launch {
                Config.setupApp(this@CustomizeFieldsActivity)
                loadingDialog.dismissDialog()
                // No request extra is attached here; RESULT_OK alone tells the caller to go on.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
