/*
 * First step of creating a collection. The user types a name, and Next stays disabled until the
 * field has text. On click, the name is checked against blank input and against existing
 * collection display names. A valid name starts CustomizeFieldsActivity with new_collection set to
 * true and the name passed as extras; an invalid one stays on screen with an error on the field.
 */
package com.elnedex.music.switchtab

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.elnedex.music.R
import com.elnedex.music.customcollection.CustomizeFieldsActivity
import com.elnedex.music.databinding.ActivityCustomTitleBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.asString
import java.util.Locale

class CustomTitleActivity : BaseActivity() {
    private lateinit var binding: ActivityCustomTitleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomTitleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_custom_title, "Create Collection")

        // Disabled until onTextChanged sees a non-empty field.
        binding.btnNext.isEnabled = false

        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only text still enables the button; isValidName then rejects it with
                // isBlank.
                binding.btnNext.isEnabled = s.toString().isNotEmpty()
            }

        })

        binding.btnNext.setOnClickListener{
            val inputName = binding.etName.text.toString()
            // On failure nothing is started and the error set by isValidName stays on the field.
            if (isValidName(inputName)) {
                val intent = Intent(this, CustomizeFieldsActivity::class.java)
                intent.putExtra("new_collection", true)
                intent.putExtra("name", inputName)
                startActivity(intent)
            }
        }

    }

    // A name is valid when it is not blank and no existing collection uses it, ignoring case
    private fun isValidName(name: String) : Boolean {
        val configList = Config.allConfigs
        val nameList = ArrayList<String>()
        // Both sides are lowercased with the default locale, so an existing "Jazz" and input
        // "JAZZ" both become "jazz" and match; the input is not trimmed, so " Jazz" does not
        // match.
        configList.forEach { nameList.add(it["display_name"].asString().lowercase(Locale.getDefault())) }

        return when {
            name.isBlank() -> {
                binding.etName.error = "Enter a name for your collection"
                false
            }

            nameList.contains(name.lowercase(Locale.getDefault())) -> {
                binding.etName.error = "There is already a collection with this name"
                false
            }
            else -> {
                // Clears an error left over from an earlier failed attempt.
                binding.etName.error = null
                true
            }
        }
    }
}
