/*
 * Upgrades the current anonymous server account to an e-mail account. Submit first checks both
 * fields with validEmailPassword. If the device is online, it sends the current user_id with the
 * e-mail and password and shows a loading dialog while the call runs. A "PASS" reply stores the
 * e-mail through User.setUser and leaves through accountCreated. "EXISTS" or any other reply only
 * shows an alert, and the screen stays open.
 */
package com.elnedex.music.login

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCreateUserBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.asString
import com.elnedex.music.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Turns the anonymous account into an e-mail account on the server; its items and purchases stay.
 */
class CreateUserActivity : BaseActivity() {

    private lateinit var binding: ActivityCreateUserBinding
    /**
     * The dialog is built with this activity when the activity is constructed, and it is shown and
     * dismissed only around the server call.
     */
    val loadingDialog = LoadingDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateUserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_create_user, "Create Account")

        binding.btnSubmit.setOnClickListener {
            // Nothing is sent unless both fields pass; a failed check leaves its message on the
            // field.
            if (validEmailPassword(binding.etEmail, binding.etPassword)) {
                val email = binding.etEmail.text.toString()
                // user_id names the existing account, so the server can attach the e-mail and
                // password to it.
                val params = mapOf("user_id" to User.user_id, "user" to email, "password" to binding.etPassword.text.toString())

                CoroutineScope(Dispatchers.Main).launch {
                    // When offline, nothing is shown or sent by this block.
                    if (Network.onlineCheck(this@CreateUserActivity)) {
                        loadingDialog.showLoadingDialog("Saving...")
                        val reply = Network.callServer("https://www.app-host.example/mobile/create_user.php", params)
                        loadingDialog.dismissDialog()
                        // Only the exact strings "PASS" and "EXISTS" are handled separately. Any
                        // other reply, including a missing result, gets the generic error alert.
                        when (reply["result"].asString()) {
                            "PASS" -> {
                                User.setUser(email)
                                accountCreated()
                            }
                            "EXISTS" -> Helper.showSimpleAlert(
                                "Account Exists",
                                "There is already an account with this e-mail address. Please log in instead.",
                                this@CreateUserActivity
                            )
                            else -> Helper.showSimpleAlert(
                                "Error",
                                "Something went wrong. Please contact support@app-host.example with error code: CU1",
                                this@CreateUserActivity
                            )
                        }
                    }
                }
            }
        }
    }

    private fun accountCreated() {
        // callingActivity is null when this screen was opened with startActivity rather than for a
        // result.
        if (callingActivity == null) {
            // Started without a result (after a purchase): MainActivity is told directly and reloads
            // for the user.
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP closes the activities above an existing MainActivity and
            // delivers this intent to that instance instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("request", 2042)
            intent.putExtra("from_login", true)
            startActivity(intent)
        } else {
            // A caller that asked for a result gets RESULT_OK with no data.
            setResult(RESULT_OK)
        }
        finish()
    }
}

/**
 * Checks the e-mail and password fields of the account screens; a failed check leaves its error on
 * the field, a passed one clears it.
 */
fun validEmailPassword(email: EditText, password: EditText): Boolean {
    // The whole text must match Patterns.EMAIL_ADDRESS, with no trimming, so a trailing space
    // fails.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()
    email.error = if (emailValid) null else "Enter a valid email address."
    // Only length is checked, counting every character, including spaces. For example, "abc12"
    // fails and "abc123" passes.
    val passwordValid = password.text.toString().length >= 6
    password.error = if (passwordValid) null else "Enter a password of at least 6 characters."
    // Both checks run before this line, so both fields show or clear their errors in one submit.
    return emailValid && passwordValid
}
