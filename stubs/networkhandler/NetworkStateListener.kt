// Stand-in for the com.kknirmale networkhandler library's listener interface (see NetworkConfig.kt).
package com.kknirmale.networkhandler.listener

interface NetworkStateListener {
    fun onNetworkStatusChanged(isConnected: Boolean)
    fun onNetworkSpeedChanged(speedType: Int)
}
