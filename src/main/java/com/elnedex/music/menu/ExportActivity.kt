/*
 * Lets the user choose which fields and which items to export, writes them to a CSV file in the
 * app's cache directory, and opens a share chooser for it. `updateList` turns the field list in
 * `Config` into `CheckRow` objects stored in `listItems`. `ExportRecyclerAdapter` shows those same
 * objects, and its checkbox listeners write each tick straight back into them. `createExportFile`
 * then reads the ticked rows from `listItems` to build the columns. Because the adapter holds a
 * reference to the list, `updateList` must run before an adapter is built, and each radio change
 * rebuilds both.
 */
package com.elnedex.music.menu

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityExportBinding
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemMultiSelectRowBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asBool
import com.elnedex.music.helper.asString
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportActivity : BaseActivity() {
    private lateinit var binding: ActivityExportBinding
    var listItems: List<CheckRow> = ArrayList()
    /**
     * Read by `updateList` and `createExportFile` to choose the fields and the items. Any value
     * other than "Collection" or "Wishlist" takes the All branch.
     */
    private var exportType = "Collection" // Store the export type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityExportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_export, getString(R.string.toolbar_export))

        // Must run before the adapter below is built, since the adapter captures the list that
        // `updateList` assigns.
        updateList(exportType)

        val rvItems = binding.exportRecyclerView
        rvItems.addDivider()
        rvItems.layoutManager = LinearLayoutManager(this)

        val adapter = ExportRecyclerAdapter(listItems)
        rvItems.adapter = adapter

        binding.radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton: RadioButton = findViewById(checkedId)
            // The radio label text is used as the export type, so labels must read exactly
            // "Collection" or "Wishlist" to pick those branches; any other label exports
            // everything.
            exportType = radioButton.text.toString() // Update the variable when a new radio button is selected
            updateList(exportType)
            // A new adapter is needed because `updateList` replaced `listItems` with new rows.
            // Rows are created unchecked, so earlier ticks are lost when the type changes.
            binding.exportRecyclerView.adapter = ExportRecyclerAdapter(listItems)
        }

        binding.exportButton.setOnClickListener {
            val dialog = LoadingDialog(this)
            dialog.showLoadingDialog("Creating File...")
            val backgroundScope = CoroutineScope(Dispatchers.Default)
            // The dialog is dismissed on the main thread once `createExportFile` returns,
            // including its early return when there are no items.
            backgroundScope.launch {
                createExportFile()
                withContext(Dispatchers.Main) {
                    dialog.dismissDialog()
                }
            }
        }

    }

    private fun updateList(exportType: String) {
        this.exportType = exportType // Update the exportType property
        // Collection drops wishlist-only fields. Wishlist keeps every visible, editable field
        // outside the "personal" section. All keeps every visible, editable field.
        var listFields = when (exportType) {
            "Collection" -> {
                Config.fieldItems.filter {
                    it.wishlistOnly == false &&
                            it.isEditable == true &&
                            it.isHidden == false
                }.toMutableList()
            }
            "Wishlist" -> {
                val wishlistOnlyItems = Config.fieldItems.filter {
                    it.isHidden == false &&
                            it.isEditable == true && it.section != "personal" }
                    .toMutableList()
                val preOrderedField = Config.fieldItems.find { it.columnName == "pre_ordered" }
                // `pre_ordered` is appended whatever its hidden and editable flags are. If it
                // already passed the filter above, it appears twice.
                preOrderedField?.let { wishlistOnlyItems.add(it) } // Add the 'pre_ordered' field if it's not null
                wishlistOnlyItems
            }
            // All
            else -> {
                Config.fieldItems.filter {
                    it.isHidden == false &&
                            it.isEditable == true
                }.toMutableList()
            }
        }
        // Barcode always becomes the first field row and Date Added the last, in every export
        // type.
        listFields.add(0, FieldItem("Barcode", "barcode"))
        listFields.add(FieldItem("Date Added", "date_added"))

        var tempList = listFields.map { field ->
            CheckRow(
                RowType.CHECKED_CELL,
                field.fieldName, // string
                field, // field
                false // check
            )
        }.toMutableList()

        // Three control rows go at the top, so field rows start at index 3. For example, index 0
        // is Select All, 1 is Deselect All, 2 is the header and 3 is Barcode.
        tempList.addAll(
            0, arrayListOf(
                CheckRow(
                    RowType.STRING_CELL,
                    string = ("Select All")
                ),
                CheckRow(
                    RowType.STRING_CELL,
                    string = ("Deselect All")
                ),
                CheckRow(RowType.HEADER)
            )
        )

        listItems = tempList
    }

    suspend fun createExportFile() {
        // Ticks come from the `CheckRow` objects that the adapter's checkboxes mutate. Rows whose
        // field name is empty are dropped, so only named fields become columns.
        val checkedFields = listItems.filter { item ->
            item.isChecked == true
        }.map { item ->
            item.field
        }.filter { field ->
            field.fieldName.count() > 0
        }
        val fieldHeader = checkedFields.map { item ->
            item.fieldName
        }
        // Header names are written unquoted, and a fixed last column is added. For example,
        // ticking Title and Artist gives `Title,Artist,Collection/Wishlist`.
        var headArray = fieldHeader + "Collection/Wishlist"

        var fileName = "iCollect ${Config.displayName} Collection.csv"
        var db = AppDataBase.getInstance(this)
        var mapper = ObjectMapper()
        // Each branch parses every item's JSON just to sort by title. Items without a title sort
        // as "N/A", and the comparison is a plain case-sensitive string order.
        var items = when (exportType){
            "Collection" -> {
                db.itemDao().getCollection().sortedBy {
                    mapper.readValue(
                        it.jsonString,
                        object : TypeReference<Map<String, Any>>() {}
                    ).let { json ->
                        json["title"].asString("N/A")
                    }
                }
            }
            "Wishlist" -> {
                fileName = "iCollect ${Config.displayName} Wishlist.csv"
                db.itemDao().getWishlist().sortedBy {
                    mapper.readValue(
                        it.jsonString,
                        object : TypeReference<Map<String, Any>>() {}
                    ).let { json ->
                        json["title"].asString("N/A")
                    }
                }
            }
            // All
            else -> {
                fileName = "iCollect ${Config.displayName} All.csv"
                db.itemDao().getAll().sortedBy {
                    mapper.readValue(
                        it.jsonString,
                        object : TypeReference<Map<String, Any>>() {}
                    ).let { json ->
                        json["title"].asString("N/A")
                    }
                }
            }
        }
        // Returning here skips file creation and the chooser. The alert must be posted on the main
        // thread because this runs on `Dispatchers.Default`.
        if (items.count() == 0){
            withContext(Dispatchers.Main) {
                Helper.showSimpleAlert(
                    "Export",
                    "You have no items in your collection.",
                    this@ExportActivity
                )
            }
            return
        }
        var path = applicationContext.cacheDir
        // The name is fixed per export type, so each export of a type replaces the previous file;
        // `FileWriter` truncates an existing file.
        var filePath = File(path, fileName)
        // Declared outside the try so that an error while writing still closes the file.
        var writer: FileWriter? = null
        try{
            writer = FileWriter(filePath)
            writer.append(headArray.joinToString(separator = ","))
            writer.append("\n")
            for (item in items){
                val json =
                    ObjectMapper().readValue(
                        item.jsonString,
                        object : TypeReference<Map<String, Any?>>() {}
                    )
                // Every checked field is followed by a comma, and the Collection/Wishlist value
                // closes the line. Each row therefore has the same column count as the header.
                for (field in checkedFields){
                    // Every value is wrapped in double quotes so that commas inside a value stay
                    // in one column; quotes inside it are doubled.
                    writer.append("\"" + Format.detailLabelString(json, field, false).replace("\"", "\"\"") + "\"")
                    writer.append(",")
                }
                // An item with no `wishlist` key, or a value read as false, is labelled
                // Collection.
                if (json["wishlist"].asBool(false)) {
                    writer.append("Wishlist\n")
                } else {
                    writer.append("Collection\n")
                }
            }

            writer.close()

            withContext(Dispatchers.Main) {
                // The chooser starts an activity, so it is called on the main thread and only
                // after the writer is closed and the file is complete.
                showChooser(filePath)
            }
        } catch (e: Exception){
            writer?.close()
            Helper.showSimpleAlert("Error", e.localizedMessage ?: "An unknown error occurred.", this)
        }
    }

    private fun showChooser(filePath: File){
        // The authority `<package>.provider` must match the `FileProvider` declared for this app.
        // The provider must also expose the cache directory, or `getUriForFile` throws.
        val uri = FileProvider.getUriForFile(applicationContext, this.packageName + ".provider", filePath)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Your iCollect file")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Without this read grant, the app chosen in the share sheet could not open the content
        // URI.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        shareIntent.type = "text/csv"
        startActivity(Intent.createChooser(shareIntent, "SHARE"))
    }

    /**
     * Shows the `CheckRow` list it is given without copying it, so checkbox changes land in the
     * same objects that `createExportFile` reads.
     */
    class ExportRecyclerAdapter(private val items: List<CheckRow>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        /**
         * Layout resource ids double as view types. HEADER and any other row type use the group
         * header layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position].type) {
                RowType.CHECKED_CELL -> R.layout.item_multi_select_row
                RowType.STRING_CELL -> R.layout.item_simple_text
                else -> R.layout.item_group_header
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                R.layout.item_multi_select_row -> {
                    val binding =
                        ItemMultiSelectRowBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    CheckedCellViewHolder(binding)
                }
                R.layout.item_simple_text -> {
                    val binding =
                        ItemSimpleTextBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    StringCellViewHolder(binding)
                }
                else -> {
                    val binding =
                        ItemGroupHeaderBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    HeaderViewHolder(binding)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // Dispatch follows the view type chosen in `getItemViewType`, so each cast matches the
            // holder that `onCreateViewHolder` created for that type.
            when (holder.itemViewType) {
                R.layout.item_multi_select_row -> {
                    val cellViewHolder = holder as CheckedCellViewHolder
                    onBindCheckedCell(cellViewHolder, items[position])
                }
                R.layout.item_simple_text -> {
                    val cellViewHolder = holder as StringCellViewHolder
                    onBindStringCell(cellViewHolder, items[position].string)
                }
                else -> {
                    val headerViewHolder = holder as HeaderViewHolder
                    onBindHeader(headerViewHolder, items[position].string)
                }
            }
        }

        inner class CheckedCellViewHolder(val binding: ItemMultiSelectRowBinding) :
            RecyclerView.ViewHolder(binding.root) {

            /**
             * The listener is set once per holder and looks up the row through `adapterPosition`.
             * A reused holder therefore updates whichever row it currently shows.
             */
            init {
                // Set a listener on the checkbox
                binding.cbMultiSelect.setOnCheckedChangeListener { _, isChecked ->
                    // Update the 'isChecked' property of the corresponding item
                    items[adapterPosition].isChecked = isChecked
                }
            }
        }

        private fun onBindCheckedCell(holder: CheckedCellViewHolder, item: CheckRow) {
            holder.binding.cbMultiSelect.text = item.string
            // Restores the stored tick when a recycled holder is rebound, so scrolling does not
            // carry ticks between rows.
            holder.binding.cbMultiSelect.isChecked = item.isChecked
        }

        class HeaderViewHolder(val binding: ItemGroupHeaderBinding) :
            RecyclerView.ViewHolder(binding.root)

        inner class StringCellViewHolder(val binding: ItemSimpleTextBinding) :
            RecyclerView.ViewHolder(binding.root) {

            init {
                // Any text row other than "Select All" clears every tick, which is how "Deselect
                // All" works. The loop sets `isChecked` on every row, including the text and
                // header rows.
                binding.itemSimpleTextTvTitle.setOnClickListener {
                    val clickedItem = items[adapterPosition].string
                    for (item in items) {
                        item.isChecked = clickedItem == "Select All"
                    }
                    // Rebinding all rows is what makes the visible checkboxes show the new state,
                    // since only the data objects were changed.
                    notifyDataSetChanged()
                }
            }
        }

        private fun onBindStringCell(holder: StringCellViewHolder, cellText: String?) {
            holder.binding.itemSimpleTextTvTitle.text = cellText
            // Centres the Select All and Deselect All labels, the only text rows `updateList`
            // creates.
            holder.binding.itemSimpleTextTvTitle.gravity = Gravity.CENTER
        }

        private fun onBindHeader(holder: HeaderViewHolder, headerText: String?) {
            holder.binding.tvTitleItemGroupedHeader.text = headerText
        }

    }

}
