/*
 * Cleans up after a failed upgrade-file validation. The error is passed to handle(), the module
 * deletes its cached copy, and the promise is rejected. The error is then shown as a toast, posted
 * to the UI thread because Android toasts must be shown from there.
 */
package com.belrivio

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import com.belrivio.core.android.exception.handle

class ValidateSoftwareUpgradeFileErrorCallback(private val module: BELRIVIOConnectionManagerModule, private val promise: Promise, private val context: Context): (Throwable)  -> Unit {
    override fun invoke(error: Throwable) {
        error.handle()
        module.deleteSoftwareUpgradeCacheFile()
        promise.reject(error)

        UiThreadUtil.runOnUiThread(ValidateSoftwareUpgradeFileToastRunnable(context, error))
    }
}
