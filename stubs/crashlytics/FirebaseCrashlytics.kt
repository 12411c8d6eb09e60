// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): no crash reporting here; the
// user id and custom keys it is given are dropped.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun setUserId(identifier: String) {}

    fun setCustomKey(key: String, value: String) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
