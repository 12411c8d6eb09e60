package com.elnedex.music.helper

import android.app.Activity

object Item {
    /** Reports an image as wrong or offensive on the server and tells the user the outcome. */
    suspend fun reportImage(url: String, activity: Activity) {
        val reply = Network.callServer("https://www.musicshelf.example/mobile/report_image.php",
            mapOf("user_id" to User.user_id, "url" to url))
        if (reply["result"] == "PASS") {
            Helper.showSimpleAlert("Image Reported", "Thank you. The image will be reviewed.", activity)
        } else {
            Helper.showSimpleAlert("Error", reply["message"].asString("The image could not be reported."), activity)
        }
    }
}
