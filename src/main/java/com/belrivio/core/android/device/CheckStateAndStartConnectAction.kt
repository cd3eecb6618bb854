/*
 * Decides whether the connect activity may start a connection. If the scanner is a
 * NIMMSTABLEScanner, Bluetooth support is checked first. The manager must also allow new
 * connections. If either check fails, the activity shows a long toast and finishes; otherwise a
 * connection is started unless a connect task is still running.
 */
package com.belrivio.core.android.device

import android.widget.Toast
import com.belrivio.android.R
import com.belrivio.core.android.bluetooth.NIMMSTABLEScanner

internal class CheckStateAndStartConnectAction(private val activity: DeviceConnectActivity) {

    fun run() {
        val connectionManager = activity.serviceConnection.connectionManager
        // With no connection manager the scanner is null, so the support check is skipped. The
        // comparison allowNewConnections == false also evaluates to false, so the method goes on
        // to the connect step.
        val belrivioDeviceScanner = connectionManager?.belrivioDeviceScanner

        // Verify Bluetooth supported
        if (belrivioDeviceScanner is NIMMSTABLEScanner) {
            if (!belrivioDeviceScanner.checkSupported()) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.bluetooth_not_supported),
                        Toast.LENGTH_LONG
                    ).show()
                    activity.finish()
                }
                return
            }
        }

        // Verify we can connect to new device
        if (activity.serviceConnection.connectionManager?.allowNewConnections == false) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.maximum_devices_connected),
                    Toast.LENGTH_LONG
                ).show()
                activity.finish()
            }
            return
        }

        // Only connect if no connect task has been started yet
        // or the previous connect attempt has completed.
        val connectTask = activity.connectTask
        if (connectTask == null || connectTask.isComplete) {
            activity.connectToBELRIVIODeviceByFunc()
        }
    }
}
