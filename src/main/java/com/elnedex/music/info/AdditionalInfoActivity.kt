/*
 * Shows one field of the shared workingItem full screen. The field arrives as a serialized
 * FieldItem under the "field" extra, its name becomes the title, and Format.detailLabelString
 * renders its value with the last flag set to true, where the edit list's detail rows pass false.
 */
package com.elnedex.music.info

import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityAdditionalInfoBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.workingItem

class AdditionalInfoActivity: BaseActivity() {

    private lateinit var binding: ActivityAdditionalInfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdditionalInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_additional_info, "")
        val fieldItem = intent.extras?.getSerializable("field") as FieldItem
        binding.tvTitleAdditionalInfo.text = fieldItem.fieldName
        binding.tvDetailAdditionalInfo.text =
            Format.detailLabelString(workingItem, fieldItem, true)

    }


}
