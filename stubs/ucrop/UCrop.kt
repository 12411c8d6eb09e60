// Stand-in for Yalantis' uCrop (com.yalantis.ucrop): there is no crop screen; UCropActivity writes
// the source image to the destination unchanged and returns the destination as the output.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.ColorInt

/**
 * Builds an intent for UCropActivity that carries the source and destination; unlike uCrop,
 * withOptions ignores the options it is given.
 */
class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    fun withOptions(options: Options): UCrop = this

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java)
        .putExtra(EXTRA_INPUT_URI, source).putExtra(EXTRA_OUTPUT_URI, destination)

    /** No screen shows the colours, so they are dropped. */
    class Options {
        fun setToolbarColor(@ColorInt color: Int) {}
        fun setStatusBarColor(@ColorInt color: Int) {}
        fun setToolbarWidgetColor(@ColorInt color: Int) {}
        fun setActiveControlsWidgetColor(@ColorInt color: Int) {}
    }

    companion object {
        internal const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)
        val output: Uri? = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)
        val copied = runCatching {
            contentResolver.openInputStream(source!!)!!.use { input ->
                contentResolver.openOutputStream(output!!)!!.use { input.copyTo(it) }
            }
        }.isSuccess
        // A failed copy gives RESULT_CANCELED here, whereas uCrop reports errors with
        // UCrop.RESULT_ERROR.
        if (copied) setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)) else setResult(RESULT_CANCELED)
        finish()
    }
}
