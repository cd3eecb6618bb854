/*
 * Shows a throwable's user-facing message as a long Toast; as a Runnable it can be posted to the
 * UI thread.
 */
package com.belrivio

import android.content.Context
import android.widget.Toast

import com.belrivio.core.android.exception.userMessage

class ValidateSoftwareUpgradeFileToastRunnable(private val context: Context, private val throwable: Throwable): Runnable {
    override fun run() {
        Toast.makeText(context, throwable.userMessage(), Toast.LENGTH_LONG).show()
    }
}
