package com.elnedex.music.infoeditviews

import android.content.Intent
import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityPriceBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale

/**
 * Edits a price. The value is stored as "<language tag> <amount in hundredths>", e.g. "en-US 1999"
 * for 19.99 in US dollars: the form MainActivity's value total and Format.currencyString read.
 */
class PriceActivity : BaseActivity() {

    private lateinit var binding: ActivityPriceBinding
    var fieldItem = FieldItem()
    // A stored price keeps its own currency; a new one takes the device's until another is chosen.
    private var languageTag: String = Locale.getDefault().toLanguageTag()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPriceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(R.id.tb_price, fieldItem.fieldName)

        val parts = (intent.getStringExtra("value") ?: "").split(" ")
        val hundredths = parts.getOrNull(1)?.toLongOrNull()
        if (parts.size == 2 && hundredths != null) {
            languageTag = parts[0]
            binding.etPrice.setText(BigDecimal(hundredths).movePointLeft(2).toPlainString())
        }
        binding.tvCurrencyPrice.text =
            runCatching { Currency.getInstance(Locale.forLanguageTag(languageTag)).symbol }.getOrDefault(languageTag)
        binding.tvCurrencyPrice.setOnClickListener { chooseCurrency() }
        binding.etPrice.requestFocus()
    }

    // Tapping the symbol lists the currencies, each with one language tag: the device's own, else
    // one of the device's language, else the first by tag.
    private fun chooseCurrency() {
        val device = Locale.getDefault()
        val choices = Locale.getAvailableLocales()
            .sortedWith(compareBy({ it != device }, { it.language != device.language }, { it.toLanguageTag() }))
            .mapNotNull { locale -> runCatching { Currency.getInstance(locale) }.getOrNull()?.let { it to locale.toLanguageTag() } }
            .distinctBy { it.first }.sortedBy { it.first.displayName }
        MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
            .setTitle("Currency")
            .setItems(choices.map { "${it.first.displayName} (${it.first.symbol})" }.toTypedArray()) { _, which ->
                languageTag = choices[which].second
                binding.tvCurrencyPrice.text = choices[which].first.symbol
            }
            .show()
    }

    override fun onBackPressed() {
        val amount = binding.etPrice.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
        val i = Intent()
        // An empty (or unreadable) amount clears the price.
        i.putExtra("data", if (amount == null) "" else "$languageTag ${amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString()}")
        i.putExtra("fieldItem", fieldItem)
        i.putExtra("request", 2036)
        setResult(RESULT_OK, i)
        super.onBackPressed()
    }
}
