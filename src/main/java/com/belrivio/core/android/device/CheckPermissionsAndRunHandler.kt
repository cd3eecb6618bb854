/*
 * Handles a permission check result. On success it waits 200 ms and then runs the action, but only
 * if the activity is still running. On failure it clears the found-device flag and shows the
 * permission problem layout.
 */
package com.belrivio.core.android.device

import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.shared.promise.Task

internal class CheckPermissionsAndRunHandler(private val activity: DeviceConnectActivity, private val callable: () -> Unit) : (Task<Boolean>) -> Unit {
    override fun invoke(task: Task<Boolean>) {
        try {
            val success = task.result
            if (success) {
                Task.sleep(200).onSuccess {
                    // Need to make sure activity isn't finished before running
                    if (activity.isRunning) {
                        callable()
                    }
                }
            } else {
                // Reset did find device binding
                activity.didFindDeviceBinding = false

                // Explicitly let user know we can't continue.
                activity.showPermissionProblemLayout()
            }
        } catch (e: Throwable) {
            // Any throwable from reading the result or from either branch ends up here. It is
            // shown as a toast and passed to the connection manager's onError, when a manager
            // exists.
            activity.showToast("Error: ${userMessage(e)}")
            activity.serviceConnection.connectionManager?.onError(e)
        } finally {
            // The flag is cleared 300 ms later whatever the outcome, so it stays set past the 200
            // ms delayed start.
            Task.sleep(300).onSuccess { activity.checkingPermissions = false }
        }
    }
}
