/*
 * Runs app setup on the caller's dispatcher, then reloads the collection on the main thread.
 */
package com.elnedex.music.main

import com.elnedex.music.helper.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.reloadCollectionJob() {
    Config.setupApp(this)
    withContext(Dispatchers.Main) {
        reloadCollectionOnMain()
    }
}
