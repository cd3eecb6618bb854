package com.belrivio

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import com.belrivio.core.android.exception.handle

/**
 * Handles the error, deletes the cached upgrade file, rejects, then shows a toast.
 */
class ValidateSoftwareUpgradeFileErrorCallback(private val module: BELRIVIOConnectionManagerModule, private val promise: Promise, private val context: Context): (Throwable)  -> Unit {
    override fun invoke(p1: Throwable) {
        p1.handle()
        module.deleteSoftwareUpgradeCacheFile()
        promise.reject(p1)

        // Toast must be shown from the UI thread.
        UiThreadUtil.runOnUiThread(ValidateSoftwareUpgradeFileToastRunnable(context, p1))
    }
}
