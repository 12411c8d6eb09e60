/*
 * Runs a scan loop. onCreate opens the scanner at once. Each decoded code goes to lookUp, which
 * queries the catalog and saves the first match off the main thread, then reports on the main
 * thread. A success bumps bulkCount and reopens the scanner, so the loop runs until a scan is
 * cancelled or back is pressed. bulkCount is the only state carried across scans, and it is what
 * the result hands back.
 */
package com.elnedex.music.adding

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityBarcodeScanBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.asMapList
import com.elnedex.music.helper.asString
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scans barcodes one after another; each code found in the catalog is saved to the collection
 * and counted. MainActivity knows this screen's result by "back_pressed_from" and reloads when
 * "bulk_count" is above 0.
 */
class BarcodeScanActivity : BaseActivity() {
    private lateinit var binding: ActivityBarcodeScanBinding
    /**
     * One dialog serves every lookup; it is shown before the request and dismissed once on the
     * main thread, whatever the outcome.
     */
    private val loadingDialog = LoadingDialog(this)
    /**
     * Counts only successful saves during this visit and starts at 0 each time the screen is
     * created.
     */
    private var bulkCount = 0

    // A cancelled scan has no contents and ends the screen like back does.
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { lookUp(it) } ?: onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBarcodeScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_barcode_scan, "Scan Barcode")
        showCount()
        // Needed because only a success reopens the scanner; after an error alert this button is
        // the way to try again.
        binding.btnScanAgain.setOnClickListener { scan() }
        scan()
    }

    private fun scan() {
        scanner.launch(ScanOptions().apply {
            setPrompt("Scan the barcode of your ${Config.singularName}")
            setBeepEnabled(false)
        })
    }

    private fun showCount() {
        binding.tvScanStatus.text = "Items added: $bulkCount"
    }

    private fun lookUp(code: String) {
        loadingDialog.showLoadingDialog("Searching...")
        // The request and the database save both run on the IO dispatcher; every UI change waits
        // for the withContext block below.
        CoroutineScope(Dispatchers.IO).launch {
            val reply = Network.callServer("https://www.musicshelf.example/mobile/search_database.php",
                mapOf("config_type" to Config.getConfigType(), "search_by" to "barcode", "query" to code))
            // Only the first match is used; a missing or empty "items" value leaves entry null,
            // and then nothing is saved.
            val entry = reply["items"].asMapList().firstOrNull()
            val saved = entry?.let {
                // Starts from a blank item of the current config, copies the catalog fields over
                // it, drops the catalog's item_id and records the scanned code as barcode.
                val item = Config.newItem().apply {
                    putAll(it)
                    remove("item_id")
                    put("barcode", code)
                }
                // Holds saveItem's reply; it stays null when there was no entry.
                CollectionData.saveItem(item, this@BarcodeScanActivity)
            }
            withContext(Dispatchers.Main) {
                loadingDialog.dismissDialog()
                val context = this@BarcodeScanActivity
                // The checks run in this order: a failed reply is reported first, a missing entry
                // next, and a save error only after both pass. For example, a PASS reply with an
                // empty items list gives "Not Found", even though saved is also null.
                when {
                    reply["result"] != "PASS" -> Helper.showSimpleAlert("Error", reply["message"].asString("Please try again."), context)
                    entry == null -> Helper.showSimpleAlert("Not Found", "No item was found for barcode $code.", context)
                    saved != "success" -> Helper.showSimpleAlert("Error", saved.asString(), context)
                    else -> {
                        bulkCount += 1
                        showCount()
                        Toast.makeText(context, "Added ${entry["title"].asString()}", Toast.LENGTH_SHORT).show()
                        scan()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Sent on every exit, including a cancelled scan, which reaches here through the scanner
        // callback; the result is RESULT_OK even when bulk_count is 0.
        setResult(RESULT_OK, Intent()
            .putExtra("back_pressed_from", "BarcodeScanActivity")
            .putExtra("bulk_count", bulkCount))
        super.onBackPressed()
    }
}
