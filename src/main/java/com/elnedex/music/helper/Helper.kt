package com.elnedex.music.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.elnedex.music.R
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlin.math.roundToInt

object Helper {

    private fun onUiThread(context: Context, block: () -> Unit) {
        (context as? Activity)?.runOnUiThread(block) ?: Handler(Looper.getMainLooper()).post(block)
    }

    private fun builder(context: Context) =
        MaterialAlertDialogBuilder(context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)

    /** An OK-only alert; safe to call from any thread. */
    fun showSimpleAlert(title: String, message: String, context: Context) = onUiThread(context) {
        builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    /** completion gets true for the positive button, false for the negative one (none when negative is null). */
    fun showDialog(title: String, message: String, positive: String, negative: String?, context: Context, completion: (Boolean) -> Unit) {
        val dialog = builder(context).setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton(positive) { _, _ -> completion(true) }
        negative?.let { dialog.setNegativeButton(it) { _, _ -> completion(false) } }
        dialog.show()
    }

    /** An error alert that offers to write to support about it. */
    fun showSupportDialog(title: String, message: String, subject: String, body: String? = null, context: Context) {
        showDialog(title, message, "Contact Support", "Cancel", context) {
            if (it) showEmailChooser(subject, body, context)
        }
    }

    fun showEmailChooser(subject: String, body: String?, context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        body?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        context.startActivity(Intent.createChooser(intent, "Send Email"))
    }

    /** The type's free item count, unless a purchase for the current config type is recorded in User.purchases. */
    fun totalAllowedItemCountForConfig(): Int {
        val purchases: Map<String, Any?> = try {
            ObjectMapper().readValue(User.getPurchases())
        } catch (e: Exception) {
            emptyMap()
        }
        return if (purchases[Config.getConfigType()].asInt() > 0) Int.MAX_VALUE else Config.getFreeItemCount()
    }

    /** Scales down so the longer side is at most 1000 px, keeping the ratio. */
    fun resizeBitmap(bitmap: Bitmap): Bitmap {
        val scale = 1000f / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1), true)
    }

    /** Deletes the JPEG_*.jpg temp files made by the image screens, except those a stored item still uses. */
    fun deleteTempFiles(context: Context) {
        val inUse = (CollectionData.getCollection() + CollectionData.getWishlist())
            .flatMap { item -> (1..4).map { item["image_url_$it"].asString() } }.toSet()
        listOf(context.cacheDir, File(System.getProperty("java.io.tmpdir") ?: "")).distinct().forEach { dir ->
            dir.listFiles { f -> f.name.startsWith("JPEG_") && f.name.endsWith(".jpg") && f.absolutePath !in inUse }
                ?.forEach { it.delete() }
        }
    }

    fun deleteDirectoryTree(dir: File) {
        dir.deleteRecursively()
    }
}
