// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): no crash reporting here; it
// keeps the user id and custom keys it is given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    var userIdentifier: String = ""
        private set
    val customKeys = mutableMapOf<String, String>()

    fun setUserId(identifier: String) { userIdentifier = identifier }

    fun setCustomKey(key: String, value: String) { customKeys[key] = value }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
