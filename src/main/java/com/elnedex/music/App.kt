package com.elnedex.music

import android.app.Application
import com.elnedex.music.helper.Network
import com.kknirmale.networkhandler.config.NetworkConfig
import com.onesignal.OneSignal
import io.paperdb.Paper

/** Start-up that nothing else does: storage, the network state and the notification library. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
        Network.init(this)
        NetworkConfig.initNetworkConfig(this)
        OneSignal.initWithContext(this, "")
    }
}
