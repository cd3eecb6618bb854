/*
 * Waits for the permission request result, pauses 200 ms, and clears the checking flag. Then, on
 * the UI thread, it either opens this app's settings page or continues to the state check and
 * connect.
 */
package com.belrivio.core.android.device

import android.content.Intent
import android.net.Uri
import com.belrivio.core.shared.promise.Task

internal suspend fun runPermissionCheck(activity: DeviceConnectActivity) {
    val permissionResult = activity.requestPermissions().await()
    Task.sleep(200L).await()
    // Cleared before the UI-thread branch runs, so the flag is already false whichever path
    // follows.
    activity.checkingPermissions = false

    activity.runOnUiThread {
        // Permissions denied: send the user to the app's settings page
        if (!permissionResult) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            // A package URI naming this app makes the settings screen open on its own details
            // page.
            val uri = Uri.fromParts("package", activity.packageName, null);
            intent.data = uri;
            activity.startActivity(intent);
        } else {
            activity.checkStateAndStartConnect()
        }
    }
}
