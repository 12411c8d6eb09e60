/*
 * Shows one FAQ question and its answer under a toolbar with an empty title. Both come from the
 * question and answer string extras set by FaqActivity.
 */
package com.elnedex.music.menu

import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFaqAnswerBinding
import com.elnedex.music.helper.BaseActivity

class FaqAnswerActivity : BaseActivity() {

    private lateinit var binding : ActivityFaqAnswerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFaqAnswerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_faq_answer, "")

        // A missing extra gives null, which leaves the text view empty.
        binding.questionTextView.text = intent.getStringExtra("question")
        binding.answerTextView.text = intent.getStringExtra("answer")
    }
}
