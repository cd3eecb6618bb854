// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (a cloud crash service): reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {}
    fun recordException(throwable: Throwable) {}
    fun setCustomKey(key: String, value: Boolean) {}
    fun setCustomKey(key: String, value: Int) {}
    fun setCustomKey(key: String, value: String) {}

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
