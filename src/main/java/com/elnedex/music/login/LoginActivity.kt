/*
 * Signs a user in from the e-mail and password fields. The submit button validates both fields,
 * then, on the main thread, checks connectivity and shows a loading dialog around a
 * Network.callServer post. It then branches on the reply's "result" field. A "PASS" reply stores
 * the server's user through User and closes the screen with RESULT_OK, while "FAIL" and any other
 * result leave the screen open with an alert. The forgot-password link opens ForgotLoginActivity.
 */
package com.elnedex.music.login

import android.content.Intent
import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityLoginBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asString
import io.paperdb.Paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logs in with e-mail and password; on success the user from the server replaces the current one.
 */
class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * One dialog serves every login attempt; showLoadingDialog and dismissDialog are paired around
     * the server call.
     */
    val loadingDialog = LoadingDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_log_in, "Log In")

        binding.tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotLoginActivity::class.java))
        }

        binding.btnSubmit.setOnClickListener {
            if (validEmailPassword(binding.etEmail, binding.etPassword)) {
                // The e-mail goes under the key "user" and the password under "password", each
                // sent as typed, without trimming.
                val params = mapOf("user" to binding.etEmail.text.toString(), "password" to binding.etPassword.text.toString())

                // Main-thread scope, so the dialog and the alerts in the result branches can touch
                // views directly.
                CoroutineScope(Dispatchers.Main).launch {
                    // When offline, the block ends without contacting the server.
                    if (Network.onlineCheck(this@LoginActivity)) {
                        loadingDialog.showLoadingDialog("Logging In...")
                        val reply = Network.callServer("https://www.app-host.example/mobile/login.php", params)
                        // Dismissed before branching, so every outcome, including an unexpected
                        // reply, closes the dialog.
                        loadingDialog.dismissDialog()
                        // Any result other than "PASS" or "FAIL" falls to the generic error alert
                        // with code LI1.
                        when (reply["result"].asString()) {
                            "PASS" -> {
                                // Another account id than this device's anonymous one means the
                                // user's data comes from another device; MainActivity says so.
                                if (reply["user_id"].asInt() != User.user_id) Paper.book().write("after_log_in_show_dialog", true)
                                // Must come after the account id comparison above, since that
                                // check reads User.user_id before this replaces it.
                                User.setFromServer(reply)
                                // Forces the next load to fetch every item of this user.
                                User.setDataTimeStamp("12345")
                                // RESULT_OK tells the launching screen that the user changed.
                                setResult(RESULT_OK)
                                finish()
                            }
                            "FAIL" -> Helper.showSimpleAlert(
                                "Log In Failed",
                                "The e-mail address or password is incorrect. Please try again.",
                                this@LoginActivity
                            )
                            else -> Helper.showSimpleAlert(
                                "Error",
                                "Something went wrong. Please contact support@app-host.example with error code: LI1",
                                this@LoginActivity
                            )
                        }
                    }
                }
            }
        }
    }
}
