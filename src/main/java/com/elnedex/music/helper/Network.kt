package com.elnedex.music.helper

import android.content.Context
import android.net.ConnectivityManager
import com.elnedex.music.R
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The connection state and the calls to the app's server (the string resource server_url). */
object Network {
    private val mapper = ObjectMapper()
    private lateinit var appContext: Context
    private var internetConnected = true

    /** Called once by App, so the server address can be read without an Activity. */
    fun init(context: Context) { appContext = context.applicationContext }

    /** Set by the network-state listener. */
    fun setInternetConnected(connected: Boolean) { internetConnected = connected }

    /** Online when Android has an active network and the listener has not reported it lost. */
    fun isOnline(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        return internetConnected && manager.getNetworkCapabilities(network) != null
    }

    /** Checks if the user has accessible internet; tells them when not and showAlert is true. */
    suspend fun onlineCheck(context: Context, showAlert: Boolean = true): Boolean {
        val online = isOnline()
        if (!online && showAlert) {
            Helper.showSimpleAlert("No Internet Connection", "Please connect to the internet and try again.", context)
        }
        return online
    }

    /**
     * Posts params as JSON to <server_url>/mobile/<the url's last path segment> and returns the JSON
     * reply; on any failure a map with result "ERROR" and a message. Runs on Dispatchers.IO.
     */
    suspend fun callServer(url: String, params: Map<String, Any?>): Map<String, Any?> = withContext(Dispatchers.IO) {
        try {
            val address = appContext.getString(R.string.server_url) + "/mobile/" + url.substringAfterLast("/")
            val connection = URL(address).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { mapper.writeValue(it, params) }
            connection.inputStream.use { mapper.readValue<Map<String, Any?>>(it) }
        } catch (e: Exception) {
            mapOf("result" to "ERROR", "message" to "The server could not be reached. Please try again later.")
        }
    }
}
