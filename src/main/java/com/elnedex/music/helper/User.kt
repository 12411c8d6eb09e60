package com.elnedex.music.helper

import android.app.Activity
import com.fasterxml.jackson.databind.ObjectMapper
import io.paperdb.Paper

/** The account on the app's server, kept in Paper. "" as user means there is none yet. */
object User {
    interface UserStatusListener {
        fun onShowProStatusChanged(showPro: Boolean)
    }

    private var listener: UserStatusListener? = null
    fun setListener(listener: UserStatusListener) { this.listener = listener }

    var user_id by stored("user_id", -1)

    @get:JvmName("userProp") @set:JvmName("userProp")
    var user by stored("user", "")
    fun getUser() = user
    fun setUser(user: String) { this.user = user }

    /** A JSON object: config type -> purchase tier. */
    @get:JvmName("purchasesProp") @set:JvmName("purchasesProp")
    var purchases by stored("purchases", "{}")
    fun getPurchases() = purchases

    var unlimited by stored("unlimited", false)

    private var proStatus by stored("pro", false)
    var isPro: Boolean
        get() = proStatus
        set(value) {
            if (value == proStatus) return
            proStatus = value
            listener?.onShowProStatusChanged(value)
        }

    /** Anonymous accounts ("<n>@random.com") are not logged in. */
    fun isLoggedIn() = user.isNotEmpty() && !user.endsWith("@random.com")

    // Per user and collection, so another account or collection starts from "12345" (everything).
    private fun timeStampKey() = "timestamp_${user_id}_" + Config.getDisplayName()
    fun setDataTimeStamp(timeStamp: String) { Paper.book().write(timeStampKey(), timeStamp) }
    fun getDataTimeStamp(): String = Paper.book().read(timeStampKey(), "12345") ?: "12345"

    /** Makes an anonymous account on the server; false (after an alert) when that fails. */
    suspend fun createAccount(activity: Activity): Boolean {
        val reply = Network.callServer("https://www.musicshelf.example/mobile/create_account.php", emptyMap())
        if (reply["result"] != "PASS") {
            Helper.showSimpleAlert("Error", reply["message"].asString("Your account could not be created. Please try again."), activity)
            return false
        }
        setFromServer(reply)
        return true
    }

    fun logOut() {
        user = ""
        user_id = -1
        purchases = "{}"
        unlimited = false
        isPro = false
    }

    /** Takes user_id, user, purchases, unlimited and pro from a server reply. */
    fun setFromServer(map: Map<String, Any?>) {
        user_id = map["user_id"].asInt(-1)
        user = map["user"].asString()
        val bought = map["purchases"]
        purchases = if (bought is Map<*, *>) ObjectMapper().writeValueAsString(bought) else bought.asString().ifEmpty { "{}" }
        unlimited = map["unlimited"].asBool()
        isPro = map["pro"].asBool()
    }
}
