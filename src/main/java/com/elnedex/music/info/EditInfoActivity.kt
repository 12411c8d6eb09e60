/*
 * Lets the user edit the fields of the shared workingItem record as a list of rows, then either
 * save it to the server or back out. createListItems builds the rows from Config.fieldItems,
 * filtered by wishlist mode and by each field's show condition, and always puts an image row
 * first. The adapter holds the same listItems object. Tapping a row does one of two things: it
 * opens a date or number dialog that writes straight into workingItem, or it launches an editor
 * activity whose answer comes back through startForResult, which stores the value, rebuilds the
 * rows and redraws the list. Saving is offered only for new items, and it may first download a
 * remote image and store it locally before CollectionData.saveItemToServer runs on a background
 * coroutine.
 */
package com.elnedex.music.info

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.NumberPicker
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityEditInfoBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.EditInfoRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.asStringList
import com.elnedex.music.helper.workingItem
import com.elnedex.music.infoeditviews.CountrySelectActivity
import com.elnedex.music.infoeditviews.LoanedToActivity
import com.elnedex.music.infoeditviews.MultiItemSearchActivity
import com.elnedex.music.infoeditviews.MultiLineActivity
import com.elnedex.music.infoeditviews.MultiSelectActivity
import com.elnedex.music.infoeditviews.PriceActivity
import com.elnedex.music.infoeditviews.SegmentActivity
import com.elnedex.music.infoeditviews.ShortTextViewActivity
import com.elnedex.music.infoeditviews.SingleItemSearchActivity
import com.elnedex.music.infoeditviews.SingleSelectActivity
import com.elnedex.music.infoeditviews.TextListActivity
import com.elnedex.music.infoeditviews.TextViewActivity
import com.elnedex.music.infoeditviews.drilldown.FirstDrillDownActivity
import com.elnedex.music.infoeditviews.editimage.ImageSelectActivity
import com.elnedex.music.infoeditviews.multinamesearch.MultiNameSearchActivity
import com.elnedex.music.main.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditInfoActivity : BaseActivity() {
    lateinit var binding: ActivityEditInfoBinding
    /**
     * Set from the "newItem" intent extra in onCreate; it decides whether the save menu item
     * appears and what the back button does.
     */
    private var newItem = false
    /**
     * Absolute path of the last JPEG written by createImageFile. It starts empty, and saveBitmap
     * deletes the file it names before writing a new one.
     */
    var currentPhotoPath = ""
    /**
     * The adapter is handed this same list object, so createListItems refills it in place instead
     * of assigning a new list; index 0 is always the image row.
     */
    var listItems = mutableListOf<EditInfoRow>()
    /**
     * Shown while saving; dismissed on failure paths and in onStop, which also covers leaving the
     * screen after a successful save.
     */
    val loadingDialog = LoadingDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar shows the barcode, unless it is empty or starts with nocode, comic or
        // generic; in those cases a fixed string resource is shown instead.
        val barcode = if (workingItem["barcode"].asString().isEmpty() ||
            workingItem["barcode"].asString().startsWith("nocode") ||
            workingItem["barcode"].asString().startsWith("comic") ||
            workingItem["barcode"].asString().startsWith("generic")) {
            getText(R.string.edit_info_no_barcode)
        } else {
            workingItem["barcode"].asString()
        }
        setupToolbar(R.id.tb_edit_info, barcode.toString())
        newItem = intent.getBooleanExtra("newItem", false)
        // Rows must exist before the adapter is created, because the adapter is given listItems
        // directly.
        createListItems()
        binding.editInfoRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.editInfoRecyclerView.adapter = EditInfoRecyclerAdapter(listItems, object :
            EditInfoTouchListener {
            // The image editor's answer comes back as request 2006, which only redraws row 0.
            override fun imageRowSelected() {
                val intent = Intent(this@EditInfoActivity, ImageSelectActivity::class.java)
                startForResult.launch(intent)
            }

            // Dispatches on viewType. Some cases open a dialog here and write workingItem
            // directly; the rest launch an editor activity with the fieldItem and usually the
            // current value, and that answer comes back through startForResult. A viewType not
            // listed here does nothing.
            override fun detailRowSelected(fieldItem: FieldItem) {
                val context = this@EditInfoActivity
                when (fieldItem.viewType) {
                    "countryselect" -> {
                        val intent = Intent(context, CountrySelectActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        startForResult.launch(intent)
                    }
                    "multiline" -> {
                        val intent = Intent(context, MultiLineActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString())
                        startForResult.launch(intent)
                    }
                    "text" -> {
                        val intent = Intent(context, TextViewActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString())
                        startForResult.launch(intent)
                    }
                    "datepickermonthyear" -> {
                        val timeStamp = workingItem[fieldItem.columnName].asString()
                        val currDate: Date = Format.stringToDate(timeStamp) ?: Date()
                        // SimpleDateFormat "M" yields 1 to 12, so subtracting one matches the
                        // picker's 0 to 11 range. A stored value that Format.stringToDate cannot
                        // read falls back to today.
                        val monthIndex: Int = SimpleDateFormat("M", Locale.getDefault()).format(currDate).toInt() - 1
                        val currYr: Int = SimpleDateFormat("yyyy", Locale.getDefault()).format(currDate).toInt()
                        val dialog = MaterialAlertDialogBuilder(context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        val inflater = layoutInflater
                        val dialogView = inflater.inflate(R.layout.dialog_month_year, null)
                        val monthPicker = dialogView?.findViewById<NumberPicker>(R.id.picker_month)
                        val yearPicker = dialogView?.findViewById<NumberPicker>(R.id.picker_year)
                        val months = DateFormatSymbols().shortMonths
                        monthPicker?.minValue = 0
                        monthPicker?.maxValue = 11
                        monthPicker?.displayedValues = months
                        monthPicker?.value = monthIndex
                        yearPicker?.minValue = 0
                        // The year picker runs from 0 to two years past the shown year, and it
                        // starts on that year.
                        yearPicker?.maxValue = currYr + 2
                        yearPicker?.value = currYr
                        dialog.setTitle(fieldItem.fieldName)
                            .setView(dialogView)
                            .setPositiveButton(R.string.button_ok) { _, _ ->
                                val selYear = yearPicker?.value
                                // Stores the short month name and the year as one label; for
                                // example, March 2021 gives "Mar 2021" in an English locale.
                                val selMonth = months[monthPicker!!.value]
                                val label = "$selMonth $selYear"
                                workingItem[fieldItem.columnName] = label
                                // Only workingItem changed, so the rows are redrawn to show the
                                // new label.
                                binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                            }
                            .setNegativeButton(R.string.button_cancel) { _, _ -> }
                            .setNeutralButton(R.string.button_clear) { _, _ ->
                                workingItem[fieldItem.columnName] = ""
                                binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                            }
                            .show()
                    }
                    "textlist" -> {
                        val intent = Intent(context, TextListActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString())
                        startForResult.launch(intent)
                    }
                    "shorttext" -> {
                        val intent = Intent(context, ShortTextViewActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        // The value is sent only when the stored entry is non-null; for a null
                        // field the editor receives no value extra at all.
                        if (workingItem[fieldItem.columnName] != null) {
                            intent.putExtra("value", workingItem[fieldItem.columnName].asString())
                        }
                        startForResult.launch(intent)
                    }
                    "loaned" -> {
                        val intent = Intent(context, LoanedToActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        startForResult.launch(intent)
                    }
                    "textwithseg" -> {
                        val intent = Intent(context, SegmentActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString("0"))
                        startForResult.launch(intent)
                    }
                    "singleselect" -> {
                        val intent = Intent(context, SingleSelectActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        startForResult.launch(intent)
                    }
                    "multiselect" -> {
                        val intent = Intent(context, MultiSelectActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        // Lists go to the editor as JSON text through Jackson; multiselect first
                        // converts the stored value with asStringList.
                        intent.putExtra("value", ObjectMapper().writeValueAsString(workingItem[fieldItem.columnName].asStringList()))
                        startForResult.launch(intent)
                    }
                    "drilldown" -> {
                        val intent = Intent(context, FirstDrillDownActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        startForResult.launch(intent)
                    }
                    "currencypicker" -> {
                        val intent = Intent(context, PriceActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString("0"))
                        startForResult.launch(intent)
                    }
                    "singlenamesearch" -> {
                        val intent = Intent(context, SingleItemSearchActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        intent.putExtra("value", workingItem[fieldItem.columnName].asString("0"))
                        startForResult.launch(intent)
                    }
                    "multiselectsearch" -> {
                        val intent = Intent(context, MultiItemSearchActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        // Here the stored value is serialized as it is, with no conversion.
                        intent.putExtra("value", ObjectMapper().writeValueAsString(workingItem[fieldItem.columnName]))
                        startForResult.launch(intent)
                    }
                    "multiplenamesearch" -> {
                        val intent = Intent(context, MultiNameSearchActivity::class.java)
                        intent.putExtra("fieldItem", fieldItem)
                        // Converted with asMapList, so the editor receives a JSON array of
                        // objects.
                        intent.putExtra("value", ObjectMapper().writeValueAsString(workingItem[fieldItem.columnName].asMapList()))
                        startForResult.launch(intent)
                    }
                    "datepicker" -> {
                        val timeStamp = workingItem[fieldItem.columnName].asString()
                        val date: Date = Format.stringToDate(timeStamp) ?: Date()
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val year = calendar[Calendar.YEAR]
                        val month = calendar[Calendar.MONTH]
                        val day = calendar[Calendar.DAY_OF_MONTH]
                        // DatePickerDialog months are 0-based, so one is added. Picking 5 March
                        // 2021 stores "2021-3-5", with no zero padding.
                        val picker = DatePickerDialog(context, { _, pYear, pMonth, pDayOfMonth -> workingItem[fieldItem.columnName] = "$pYear-${pMonth + 1}-$pDayOfMonth"
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged() }, year, month, day)
                        picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, getText(R.string.button_clear)
                        ) { _, _ ->
                            workingItem[fieldItem.columnName] = null
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                        }
                        val minCal = Calendar.getInstance()
                        // The indexed set calls Calendar.set(year, month, date) with year 0, month
                        // 0 and day 1, keeping the current time of day. That instant becomes the
                        // earliest date the picker allows.
                        minCal[0, 0] = 1
                        picker.datePicker.minDate = minCal.timeInMillis
                        picker.show()
                    }
                    "datepickeryear" -> {
                        val dialog = MaterialAlertDialogBuilder(context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        val dialogView = View.inflate(context, R.layout.number_picker_dialog, null)
                        dialog.setTitle(fieldItem.fieldName)
                        dialog.setView(dialogView)
                        val numberPicker: NumberPicker = dialogView.findViewById(R.id.dialog_number_picker)
                        val calendar = Calendar.getInstance()
                        val currYear = calendar[Calendar.YEAR]
                        numberPicker.minValue = 0
                        // Allows years from 0 to two past the current year. Wrapping is off, so
                        // scrolling stops at either end.
                        numberPicker.maxValue = currYear + 2
                        numberPicker.wrapSelectorWheel = false
                        // Starts on the stored year, or on the current year through asInt's
                        // fallback argument.
                        numberPicker.value = workingItem[fieldItem.columnName].asInt(currYear)
                        dialog.setPositiveButton(R.string.button_ok) { _, _ ->
                            workingItem[fieldItem.columnName] = numberPicker.value
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                        }
                        dialog.setNegativeButton(R.string.button_cancel) { _, _ -> }
                        dialog.setNeutralButton(R.string.button_clear) { _, _ ->
                            workingItem[fieldItem.columnName] = null
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                        }
                        val numberSelect = dialog.create()
                        numberSelect.show()
                    }
                    "datepickermonth" -> {
                        val dialog = MaterialAlertDialogBuilder(context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        val dialogView = View.inflate(context, R.layout.number_picker_dialog, null)
                        dialog.setTitle(fieldItem.fieldName)
                        dialog.setView(dialogView)
                        val numberPicker: NumberPicker = dialogView.findViewById(R.id.dialog_number_picker)
                        val months = DateFormatSymbols().months
                        numberPicker.minValue = 0
                        numberPicker.maxValue = 11
                        numberPicker.displayedValues = months
                        val calendar = Calendar.getInstance()
                        // getDisplayNames maps full month names in the default locale to 0-based
                        // Calendar.MONTH numbers, so a stored "March" gives 2. An unknown or empty
                        // value gives null, and the current month is shown instead.
                        val monthInt = calendar.getDisplayNames(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).get(workingItem[fieldItem.columnName].asString())
                        numberPicker.value = monthInt ?: calendar[Calendar.MONTH]
                        dialog.setPositiveButton(R.string.button_ok) { _, _ ->
                            workingItem[fieldItem.columnName] = months[numberPicker.value]
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                        }
                        dialog.setNegativeButton(R.string.button_cancel) { _, _ -> }
                        dialog.setNeutralButton(R.string.button_clear) { _, _ ->
                            workingItem[fieldItem.columnName] = null
                            binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                        }
                        val numberSelect = dialog.create()
                        numberSelect.show()
                    }
                }
            }
            // After a yes answer, resets the field to a value that fits its kind: an empty list
            // for the list-valued types, null for shorttext and the year and full-date pickers,
            // and an empty string for everything else. It then rebuilds the rows, because show
            // conditions may depend on the cleared field.
            override fun detailRowLongTouched(fieldItem: FieldItem) {
                val positiveTitle = getString(R.string.button_yes)
                Helper.showDialog("", "Clear Data?", positiveTitle, getString(R.string.button_no), this@EditInfoActivity) {
                    if (it) {
                        when (fieldItem.viewType) {
                            "multiselect", "multiselectsearch", "multiplenamesearch", "drilldown" -> {
                                workingItem[fieldItem.columnName] = emptyList<String>()
                            }
                            "shorttext", "datepickeryear", "datepicker" -> {
                                workingItem[fieldItem.columnName] = null
                            }
                            else -> {
                                workingItem[fieldItem.columnName] = ""
                            }
                        }
                        createListItems()
                        binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })
        binding.editInfoRecyclerView.addDivider()
    }

    /**
     * Activity Result
     */
    private val startForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Registered as a property initializer, so it exists before the activity starts,
                // which registerForActivityResult requires. Only RESULT_OK results that carry data
                // are handled, and the "request" extra decides how the "data" extra is read.
                val intent = result.data
                intent?.let {
                    val code = it.getIntExtra("request", 0)
                    // Every request except 2006 must return the serializable fieldItem it was
                    // launched with. 2006 gets an empty placeholder, because its branch never uses
                    // it.
                    val fieldItem = if (code != 2006) it.getSerializableExtra("fieldItem") as FieldItem else FieldItem()
                    when (code) {
                        2006 -> {
                            // The image row is always at index 0, so only that row is redrawn
                            // here.
                            binding.editInfoRecyclerView.adapter!!.notifyItemChanged(0)
                        }
                        2040 -> {
                            val encodedList = it.getStringExtra("data")
                            // A missing data extra decodes as an empty list.
                            val selected: List<Map<String, Any>> = ObjectMapper().readValue(encodedList ?: "[]", object : TypeReference<List<Map<String, Any>>>() {})
                            workingItem[fieldItem.columnName] = selected
                        }
                        2037 -> {
                            // An id of 0, which is also the default when the extra is absent, is
                            // stored as null.
                            val selectedItem: Int? = it.getIntExtra("data", 0).let {
                                if (it == 0) null
                                else it
                            }
                            workingItem[fieldItem.columnName] = selectedItem
                        }
                        2038 -> {
                            // The data extra must be an array here; its elements are stored as a
                            // list.
                            workingItem[fieldItem.columnName] = (it.getSerializableExtra("data") as Array<*>).toList()
                        }
                        2029 -> {
                            // Zero, or a missing extra, clears the field to null. Any other value
                            // is formatted by DecimalFormat for the default locale, so 1234.5
                            // becomes "1,234.5" in a US locale.
                            val floatData = it.getFloatExtra("data", 0.0f)
                            val stringData = if (floatData == 0.0f) null else {
                                val df = DecimalFormat()
                                df.format(floatData)
                            }
                            workingItem[fieldItem.columnName] = stringData
                        }
                        2036 -> {
                            // A missing string is stored as empty.
                            val stringData = it.getStringExtra("data") ?: ""
                            workingItem[fieldItem.columnName] = stringData
                        }
                    }
                    // Rebuilds the rows, because a new value can change which conditional fields
                    // are shown.
                    createListItems()
                    binding.editInfoRecyclerView.adapter!!.notifyDataSetChanged()
                }
            }
        }

    override fun onStop() {
        super.onStop()
        // Dismisses the loading dialog whenever the activity leaves the screen, including after a
        // successful save opens MainActivity.
        loadingDialog.dismissDialog()
    }

    /**
     * Refills listItems from the current field set. A field with a conditionToShow appears only
     * when workingItem, keyed by the lowercased conditionKey, holds exactly that value; the
     * condition "Yes" accepts any non-empty value. For example, a "Yes" field on key "Loaned"
     * shows whenever workingItem["loaned"] is non-empty.
     */
    fun createListItems() {
        val fields = getFieldItems()
        val filteredField = fields.filter { field ->
            val conditionToShow = field.conditionToShow
            if (conditionToShow.isNotEmpty()) {
                conditionToShow == workingItem[field.conditionKey.lowercase(Locale.getDefault())].asString() ||
                        (conditionToShow == "Yes" && workingItem[field.conditionKey.lowercase(Locale.getDefault())].asString().isNotEmpty())
            } else true
        }
        // rating and toggle fields get their own cell types; every other viewType becomes a detail
        // row handled by detailRowSelected.
        val newListItems = filteredField.map { field ->
            when (field.viewType) {
                "rating" -> EditInfoRow(EditInfoRowType.RATING_CELL, field)
                "toggle" -> EditInfoRow(EditInfoRowType.SWITCH_CELL, field)
                else -> EditInfoRow(EditInfoRowType.DETAIL_CELL, field)
            }
        }.toMutableList()
        listItems.clear()
        // The image row goes in first, which is why request 2006 can refresh position 0 alone.
        listItems.add(EditInfoRow(EditInfoRowType.IMAGE_CELL,))
        listItems.addAll(newListItems)
    }

    private fun getFieldItems(): List<FieldItem> {
        // In wishlist mode, personal-section, hidden and non-editable fields are dropped, and the
        // pre_ordered field is looked up separately and appended last. Otherwise only fields that
        // are visible, editable and not wishlist-only are kept.
        return if (CollectionData.isWishlist) {
            val wishListFields = Config.fieldItems.filterNot { it.section == "personal" || !it.shouldShow || !it.isEditable }.toMutableList()
            val preOrderFields = Config.fieldItems.firstOrNull { it.columnName == "pre_ordered"}
            preOrderFields?.let { wishListFields.add(it)}
            wishListFields
        } else {
            Config.fieldItems.filter { it.shouldShow && !it.wishlistOnly && it.isEditable }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.info_menu, menu)
        // The save action is shown only for new items; for existing items it is hidden.
        if (!newItem) {
            menu!!.findItem(R.id.save).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                saveItem()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // A new item is discarded: temp files are deleted and workingItem is replaced by an empty
        // map. An existing item reports RESULT_OK with request 2012 to the caller before the
        // activity finishes.
        if (newItem) {
            Helper.deleteTempFiles(this)
            workingItem = mutableMapOf()
        } else {
            val intent = Intent()
            intent.putExtra("request", 2012)
            setResult(Activity.RESULT_OK, intent)
        }
        super.onBackPressed()
    }

    private fun saveItem() {
        // For a new item whose image_url_1 is a network URL, the image is downloaded, resized and
        // written to a local JPEG first, and image_url_1 is replaced with that file path before
        // contSave runs. Otherwise saving starts at once. If the download fails, the dialog is
        // dismissed, an alert is shown and nothing is saved.
        loadingDialog.showLoadingDialog("Saving...")
        if (newItem && workingItem.containsKey("image_url_1") && URLUtil.isNetworkUrl(workingItem["image_url_1"].asString())) {
            Glide.with(this)
                .asBitmap()
                .load(workingItem["image_url_1"].asString())
                .diskCacheStrategy(Config.diskCache())
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val myBitmap: Bitmap = Helper.resizeBitmap(resource)
                        saveBitmap(myBitmap)
                        // Must run after saveBitmap, because createImageFile is what sets
                        // currentPhotoPath to the new file.
                        workingItem["image_url_1"] = currentPhotoPath
                        contSave()
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        loadingDialog.dismissDialog()
                        val message = getString(R.string.edit_image_downloading)
                        Helper.showSimpleAlert("Image Error", message, this@EditInfoActivity)
                    }
                })
        } else {
            contSave()
        }
    }

    private fun contSave() {
        // Runs saveItemToServer on the IO dispatcher, then returns to the main thread for the UI
        // work.
        CoroutineScope(Dispatchers.IO).launch {
            val result = CollectionData.saveItemToServer(this@EditInfoActivity)
            withContext(Dispatchers.Main) {
                // Only the exact string "success" counts as success. Success reopens MainActivity
                // with CLEAR_TOP and SINGLE_TOP, which reuses an existing instance and finishes
                // the activities above it, and passes request 2042. Any other result only
                // dismisses the loading dialog.
                if (result == "success") {
                    val intent = Intent(this@EditInfoActivity, MainActivity::class.java)
                    val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.addFlags(flags)
                    intent.putExtra("request", 2042)
                    startActivity(intent)
                } else {
                    loadingDialog.dismissDialog()
                }
            }
        }
    }

    private fun saveBitmap(bitmap: Bitmap) {
        // Deletes the previous file at currentPhotoPath if one exists; the initial empty path
        // names no file. The bitmap is then written as a JPEG at quality 50 to a fresh temp file,
        // and createImageFile records that file's path in currentPhotoPath.
        val file = File(currentPhotoPath)
        if (file.exists()) {
            file.delete()
        }
        val out = FileOutputStream(createImageFile())
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
        out.close()
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp uses Locale.US so the digits stay ASCII. createTempFile adds a unique
        // suffix and, since no directory is given, uses the default temp directory.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg")
            .apply { currentPhotoPath = absolutePath }
    }
}
