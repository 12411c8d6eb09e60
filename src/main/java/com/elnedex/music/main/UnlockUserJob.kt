/*
 * Sends purchase data to the server, and on a "PASS" result stores the purchases as JSON on the
 * user; either outcome then shows an alert on the main thread.
 */
package com.elnedex.music.main

import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun MainActivity.unlockUserJob(dataToSendAnother: MutableMap<String, Any?>, purchases: MutableMap<String, Any?>, buyAll: Boolean) {
    val serverResult: Map<String, Any?> = Network.callServer("https://www.musicshelf.example/mobile/save_user_tier.php",
        dataToSendAnother) as Map<String, Any?>
    // A missing result key becomes the string "null", so it takes the error branch and leaves the
    // user unchanged.
    if(serverResult["result"].toString()=="PASS") {
        User.purchases = ObjectMapper().writeValueAsString(purchases)
        if(buyAll) { User.unlimited=true; }
        CoroutineScope(Dispatchers.Main).launch {
            showUnlockedAlert()
        }
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            showUnlockError()
        }
    }
}
