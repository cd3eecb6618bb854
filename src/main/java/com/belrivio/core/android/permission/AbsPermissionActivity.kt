/*
 * Requests Android runtime permissions and reports the outcome to listener objects or to a
 * Task<Boolean>, as a base for AppCompat activities. The listener-based call checks which
 * permissions are still missing and may first show an OK/Cancel rationale dialog. It keeps a
 * listener registered until the system result arrives in onRequestPermissionsResult. The
 * Task-based call wraps that flow with its own request code and a CompletableDeferred. Listeners
 * are offered every system result in turn, and each one decides by its return value whether it is
 * done and can be dropped.
 */
package com.belrivio.core.android.permission

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belrivio.android.R
import com.belrivio.core.shared.promise.Task
import kotlinx.coroutines.CompletableDeferred

abstract class AbsPermissionActivity : AppCompatActivity() {

    /**
     * Listeners waiting for a system permission result; one is added only when at least one
     * permission must actually be asked for, and it leaves the list once its onResult returns
     * true.
     */
    private val permissionListeners = mutableListOf<PermissionListener>()
    /**
     * Source of request codes for the Task-based overload; it is pre-incremented, so the first
     * such request uses 10001.
     */
    private var currentRequestId = 10000

    fun requestPermissions(requestCode: Int, requestPermissions: Array<String>, permissionListener: PermissionListener) {
        requestPermissions(requestCode, requestPermissions, null, permissionListener)
    }

    fun requestPermissions(requestCode: Int, requestPermissionsRequired: Array<String>, message: String?, permissionListener: PermissionListener) {
        val grantResults = IntArray(requestPermissionsRequired.size)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_GRANTED
            permissionListener.onResult(requestCode, requestPermissionsRequired, grantResults)
        } else {
            // Only permissions not yet granted are asked for: with [CAMERA, RECORD_AUDIO] and
            // CAMERA already granted, the system request carries just [RECORD_AUDIO].
            val requestPermissionsMissing = requestPermissionsRequired
                .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (requestPermissionsMissing.isNotEmpty()) {
                permissionListeners.add(permissionListener)
                val localRequestPermissions = requestPermissionsMissing.toTypedArray()
                if (message != null) {
                    // The rationale dialog appears only when a message was given and the system
                    // reports that a rationale should be shown for at least one missing
                    // permission; otherwise the system prompt opens straight away.
                    if (localRequestPermissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(message)
                        val listener: (dialog: DialogInterface, which: Int) -> Unit = { _, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> super.requestPermissions(localRequestPermissions, requestCode)
                                else -> {
                                    // Cancel reports every entry as denied without asking the
                                    // system, and the listener is unregistered here, because no
                                    // onRequestPermissionsResult call will follow.
                                    for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_DENIED
                                    if (permissionListener.onResult(requestCode, localRequestPermissions, grantResults)) permissionListeners.remove(permissionListener)
                                }
                            }
                        }
                        builder.setPositiveButton(getString(R.string.OK), listener)
                        builder.setNegativeButton(getString(R.string.Cancel), listener)
                        // Without this, dismissing by back press or an outside tap would fire
                        // neither button, so the listener would get no answer.
                        builder.setCancelable(false)
                        builder.show()
                    } else {
                        ActivityCompat.requestPermissions(this, localRequestPermissions, requestCode)
                    }
                } else ActivityCompat.requestPermissions(this, localRequestPermissions, requestCode)
            } else {
                // Everything is already granted, so the listener is called at once and never
                // registered; its return value is not used.
                for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_GRANTED
                permissionListener.onResult(requestCode, requestPermissionsRequired, grantResults)
            }
        }
    }

    fun requestPermissions(permissions: Array<String>, message: String?): Task<Boolean> {
        val deferred = CompletableDeferred<Boolean>()
        // Synchronized because this overload may be called from any thread before the work moves
        // to the UI thread.
        val localRequestCode = synchronized(this) { ++currentRequestId }
        runOnUiThread {
            try {
                requestPermissions(localRequestCode, permissions, message, object : PermissionListener {
                    override fun onResult(requestCode: Int, requestPermissions: Array<String>, grantResults: IntArray): Boolean {
                        // Results for other request codes, for permissions that were not asked
                        // for, or with an empty list when some were asked for are rejected with
                        // false, so the listener stays registered.
                        if (requestCode != localRequestCode) return false
                        if (requestPermissions.size > permissions.size) return false
                        if (requestPermissions.isEmpty() && permissions.isNotEmpty()) return false
                        if (requestPermissions.filter { !permissions.contains(it) }.isNotEmpty()) return false
                        // isActive makes only the first accepted result complete the Task; true
                        // means no entry in grantResults is anything other than granted.
                        if (deferred.isActive) deferred.complete(grantResults.filter { it != PackageManager.PERMISSION_GRANTED }.isEmpty())
                        return true
                    }
                })
            } catch (e: Exception) {
                // A failure while starting the request, such as an exception from the dialog, is
                // passed to the Task instead of escaping runOnUiThread.
                deferred.completeExceptionally(e)
            }
        }
        return Task(deferred)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An explicit iterator lets listeners be removed while the list is being walked; every
        // listener sees each result.
        val permissionsIterator = permissionListeners.iterator()
        while (permissionsIterator.hasNext()) {
            if (permissionsIterator.next().onResult(requestCode, permissions, grantResults)) permissionsIterator.remove()
        }
    }

    interface PermissionListener {
        fun onResult(requestCode: Int, requestPermissions: Array<String>, grantResults: IntArray): Boolean
    }
}
