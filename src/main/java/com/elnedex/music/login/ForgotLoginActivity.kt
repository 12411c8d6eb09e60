/*
 * Lets a user ask the server to send a password reset e-mail. Tapping submit first runs validate
 * on the e-mail field. Only if it passes is the address sent as the "user" parameter through
 * Network.callServer, inside a main-dispatcher coroutine. The reply's "result" value then picks
 * one of three alerts. Nothing is sent when Network.onlineCheck returns false.
 */
package com.elnedex.music.login

import android.os.Bundle
import android.util.Patterns
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityForgotLoginBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.asString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgotLoginActivity : BaseActivity() {

    private lateinit var binding: ActivityForgotLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setup the toolbar
        setupToolbar(R.id.tb_forgot_log_in)

        binding.btnSubmit.setOnClickListener {
            if (validate()) {
                val params = mutableMapOf<String, Any>()
                // The text is sent untrimmed, exactly as it was checked, because validate has
                // already rejected anything Patterns.EMAIL_ADDRESS does not match.
                params["user"] = binding.etEmail.text.toString()

                // A new scope is created for each tap, so repeated taps start separate,
                // independent requests.
                CoroutineScope(Dispatchers.Main).launch {
                    if (Network.onlineCheck(this@ForgotLoginActivity)) {
                        val passwordRecovery = Network.callServer(
                            "https://www.app-host.example/mobile/password_recovery_step_1.php",
                            params
                        )
                        // Only the exact strings SUCCESS and NO are recognised; every other result
                        // value falls to the generic error alert with code PWR1.
                        when (passwordRecovery["result"].asString()) {
                            "SUCCESS" -> Helper.showSimpleAlert(
                                "Password Reset Link Sent",
                                "You should receive an e-mail to reset your password within the next 5 minutes. If you don't get one, please check your Junk/Spam folders.",
                                this@ForgotLoginActivity
                            )

                            "NO" -> Helper.showSimpleAlert(
                                "Email Not Found",
                                "We can't find that e-mail address in our system. Please double check that you have typed it correctly.",
                                this@ForgotLoginActivity
                            )

                            else -> Helper.showSimpleAlert(
                                "Error",
                                "Something went wrong. Please contact support@app-host.example with error code: PWR1",
                                this@ForgotLoginActivity
                            )
                        }
                    }
                }
            }
        }
    }

    // validates the email address
    private fun validate(): Boolean {
        val myEmail = binding.etEmail.text.toString()
        var valid = true
        // An empty field and a malformed address get the same error message.
        if (myEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(myEmail).matches()) {
            binding.etEmail.error = "Enter a valid email address."
            valid = false
        } else {
            // Clearing the error on success removes a message left on the field by an earlier
            // failed attempt.
            binding.etEmail.error = null
        }
        return valid
    }
}
