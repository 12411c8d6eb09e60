// Stand-in for the com.kknirmale networkhandler library: a working network-state listener on
// ConnectivityManager's default-network callback, written from MainActivity's calls.
package com.kknirmale.networkhandler.config

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.kknirmale.networkhandler.listener.NetworkStateListener

class NetworkConfig private constructor(private val context: Context) {
    private val listeners = mutableListOf<NetworkStateListener>()
    private val main = Handler(Looper.getMainLooper())

    init {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = tell(true)
            override fun onLost(network: Network) = tell(false)
        })
    }

    /** Listeners are told on the main thread. */
    private fun tell(connected: Boolean) {
        main.post { listeners.toList().forEach { it.onNetworkStatusChanged(connected) } }
    }

    fun addNetworkConnectivityListener(statusListener: NetworkStateListener) {
        if (statusListener !in listeners) listeners += statusListener
    }

    fun removeNetworkConnectivityListener(statusListener: NetworkStateListener) {
        listeners -= statusListener
    }

    companion object {
        private var instance: NetworkConfig? = null

        /** One per Application: a new one (as each Robolectric test makes) gets its own callback. */
        fun initNetworkConfig(context: Context) {
            if (instance?.context != context.applicationContext) instance = NetworkConfig(context.applicationContext)
        }

        fun getInstance(): NetworkConfig =
            instance ?: throw IllegalStateException("NetworkConfig.initNetworkConfig(context) has not been called")
    }
}
