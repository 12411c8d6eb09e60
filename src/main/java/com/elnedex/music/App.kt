package com.elnedex.music

import android.app.Application
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.elnedex.music.helper.Network
import com.kknirmale.networkhandler.config.NetworkConfig
import com.onesignal.OneSignal
import io.paperdb.Paper

/** Start-up that nothing else does: storage, the network state, the notification library and Glide's disk cache. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
        Network.init(this)
        NetworkConfig.initNetworkConfig(this)
        OneSignal.initWithContext(this, "")
        // Image copies are kept in cacheDir/picasso-cache, which turning Save Images Locally off deletes.
        Glide.init(this, GlideBuilder().setDiskCache(InternalCacheDiskCacheFactory(this, "picasso-cache", DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE.toLong())))
    }
}
