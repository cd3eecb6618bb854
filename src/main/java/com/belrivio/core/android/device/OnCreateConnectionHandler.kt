/*
 * Runs once the service connection task finishes. If saved state is not restored, it refreshes the
 * connection code. Then, on the UI thread, it darkens the progress background and starts the NFC
 * bump check and the connect checks. Any failure is reported to the connection manager, and the
 * activity finishes.
 */
package com.belrivio.core.android.device

import android.os.Bundle
import android.widget.RelativeLayout
import com.belrivio.android.R
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.android.framework.BELRIVIOServiceConnection

internal class OnCreateConnectionHandler(
    private val activity: DeviceConnectActivity,
    private val savedInstanceState: Bundle?,
) : (Task<BELRIVIOServiceConnection>) -> Unit {
    override fun invoke(task: Task<BELRIVIOServiceConnection>) {
        try {
            // The value is unused; any throwable from reading it reaches the catch below.
            task.result

            // If we restored state, we are done.
            if (!activity.restoreState(savedInstanceState)) {
                activity.refreshConnectionCode()
                activity.runOnUiThread {
                    // Darken the background behind the progress layout
                    activity.findViewById<RelativeLayout>(R.id.progressBarLayout)
                        .setBackgroundResource(R.color.transparentBlack)
                    activity.checkForNFCBump()
                    activity.checkStateAndStartConnect()
                }
            }
        } catch (e: Throwable) {
            activity.serviceConnection.connectionManager?.onError(e);
            activity.finish()
        }
    }
}
