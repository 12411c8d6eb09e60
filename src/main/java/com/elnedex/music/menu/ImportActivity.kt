/*
 * Shows the import screen with a button that opens LearnMoreActivity. The create-account section
 * is hidden when the user is already logged in.
 */
package com.elnedex.music.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityImportBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.User
import com.elnedex.music.login.LearnMoreActivity

class ImportActivity : BaseActivity() {

    private lateinit var binding : ActivityImportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityImportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_import,  getString(R.string.toolbar_import))

        // The check runs only once, in onCreate, so logging in elsewhere does not hide the section
        // until the activity is created again.
        if(User.isLoggedIn()) {
            binding.llCreateAccount.visibility = View.GONE
        }

        binding.btnCreateAccountImport.setOnClickListener {
            this.startActivity(
                Intent(
                    this,
                    LearnMoreActivity::class.java
                )
            )
        }
    }
}
