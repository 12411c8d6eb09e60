/*
 * Offers two routes, creating an account or logging in, and launches both through the same
 * activity-result launcher. When either child activity returns RESULT_OK, this screen passes
 * RESULT_OK back with request extra 2026 and closes. Its own caller thus learns that one of the
 * paths succeeded. In night mode the cloud-sync image gets a colour-matrix filter built from the
 * negative array.
 */
package com.elnedex.music.login

import android.content.Intent
import android.content.res.Configuration
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityLearnMoreBinding
import com.elnedex.music.helper.BaseActivity

class LearnMoreActivity : BaseActivity() {

    private lateinit var binding: ActivityLearnMoreBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLearnMoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setup the toolbar
        setupToolbar(R.id.tb_learn_more, getString(R.string.toolbar_learn_more))

        // Cloud icon negative when in dark mode
        val syncIcon = findViewById<ImageView>(R.id.iv_cloud_sync)
        // The mask keeps only the night bits of uiMode. Any value other than UI_MODE_NIGHT_YES,
        // including a null from the safe-call chain, leaves the icon unfiltered.
        when (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // negative is a property initialised during construction, so it is ready here even
                // though it is declared further down.
                syncIcon.colorFilter = ColorMatrixColorFilter(negative)
            }
        }

        // startForResult is registered in a property initializer, which runs before the activity
        // starts, as registerForActivityResult requires.
        binding.btnCreate.setOnClickListener {
            val intent = Intent(this, CreateUserActivity::class.java)
            startForResult.launch(intent)
        }

        binding.tvLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startForResult.launch(intent)
        }
    }

    // handles the result returned by the other activity
    private val startForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // A result other than RESULT_OK leaves this screen open, so the user can still
                // choose the other option.
                val intent = Intent()
                intent.putExtra("request", 2026)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

    //region Variables for cloud icon negative
    private val negative = floatArrayOf(
        -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
        0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
        0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
        0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    )
    //endregion
}
