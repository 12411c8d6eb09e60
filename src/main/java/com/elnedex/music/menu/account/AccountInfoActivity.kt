/*
 * Shows the signed-in user's text from User.getUser. Both of its actions finish with RESULT_OK and
 * a "request" extra for the caller to act on. Log out clears the session with User.logOut and then
 * creates a new anonymous account; it returns only when that creation succeeds. Reset App asks for
 * confirmation through Helper.showDialog and returns without deleting anything itself.
 */
package com.elnedex.music.menu.account

import android.content.Intent
import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityAccountInfoBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the logged-in user. Log out answers 2026 and Reset App 2032; MainActivity carries both out.
 */
class AccountInfoActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountInfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_account_info, "Account")

        binding.tvAccountEmail.text = User.getUser()

        binding.btnLogOut.setOnClickListener {
            // Back to a fresh anonymous account, as the first start makes one, so items can be saved.
            CoroutineScope(Dispatchers.Main).launch {
                User.logOut()
                // If account creation fails, the screen stays open with the user already logged
                // out.
                if (User.createAccount(this@AccountInfoActivity)) {
                    setResult(RESULT_OK, Intent().putExtra("request", 2026))
                    finish()
                }
            }
        }

        binding.btnResetApp.setOnClickListener {
            // Cancel leaves the activity open with no result set.
            Helper.showDialog("Reset App", "This deletes all collections, settings and items stored on this device. Continue?",
                "Reset", "Cancel", this) { confirm ->
                if (confirm) {
                    setResult(RESULT_OK, Intent().putExtra("request", 2032))
                    finish()
                }
            }
        }
    }
}
