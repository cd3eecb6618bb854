/*
 * Offers the same permission-request flow for activities that extend the plain framework Activity
 * instead of AppCompatActivity. It calls the framework's own shouldShowRequestPermissionRationale
 * and requestPermissions rather than the compat helpers, so it relies on runtime permission APIs
 * whenever SDK_INT is M or higher. Callers either pass a listener that is asked about every system
 * result until it returns true, or receive a Task<Boolean> that completes once with whether every
 * asked permission was granted. Both paths share the listener list and the request-code counter.
 */
package com.belrivio.core.android.permission

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.belrivio.android.R
import com.belrivio.core.shared.promise.Task
import kotlinx.coroutines.CompletableDeferred

abstract class PermissionActivity : Activity() {

    /**
     * Pending listeners; the list is read and changed from onRequestPermissionsResult and the
     * dialog callbacks, which run on the UI thread.
     */
    private val permissionListeners = mutableListOf<PermissionListener>()
    /**
     * Pre-incremented per Task-based request, so codes start at 10001 and do not repeat within one
     * activity instance.
     */
    private var currentRequestId = 10000

    fun requestPermissions(requestCode: Int, requestPermissions: Array<String>, permissionListener: PermissionListener) {
        requestPermissions(requestCode, requestPermissions, null, permissionListener)
    }

    fun requestPermissions(requestCode: Int, requestPermissionsRequired: Array<String>, message: String?, permissionListener: PermissionListener) {
        val grantResults = IntArray(requestPermissionsRequired.size)
        // Before M, permissions are granted at install time, so every entry is reported as granted
        // without any check or prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_GRANTED
            permissionListener.onResult(requestCode, requestPermissionsRequired, grantResults)
        } else {
            // Filters down to permissions that checkSelfPermission reports as not granted; only
            // these are shown to the user or the system.
            val requestPermissionsMissing = requestPermissionsRequired
                .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (requestPermissionsMissing.isNotEmpty()) {
                permissionListeners.add(permissionListener)
                val localRequestPermissions = requestPermissionsMissing.toTypedArray()
                if (message != null) {
                    // The rationale is needed for any one missing permission to trigger the
                    // dialog; OK then sends all missing permissions to the system in one request.
                    if (localRequestPermissions.any { shouldShowRequestPermissionRationale(it) }) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(message)
                        val listener: (dialog: DialogInterface, which: Int) -> Unit = { _, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> super.requestPermissions(localRequestPermissions, requestCode)
                                else -> {
                                    // Cancel fills the results with denied and answers the
                                    // listener directly; the result array keeps the length of the
                                    // originally requested list.
                                    for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_DENIED
                                    if (permissionListener.onResult(requestCode, localRequestPermissions, grantResults)) permissionListeners.remove(permissionListener)
                                }
                            }
                        }
                        builder.setPositiveButton(getString(R.string.OK), listener)
                        builder.setNegativeButton(getString(R.string.Cancel), listener)
                        builder.setCancelable(false)
                        builder.show()
                    } else super.requestPermissions(localRequestPermissions, requestCode)
                } else super.requestPermissions(localRequestPermissions, requestCode)
            } else {
                for (i in grantResults.indices) grantResults[i] = PackageManager.PERMISSION_GRANTED
                permissionListener.onResult(requestCode, requestPermissionsRequired, grantResults)
            }
        }
    }

    fun requestPermissions(permissions: Array<String>, message: String?): Task<Boolean> {
        val deferred = CompletableDeferred<Boolean>()
        // Request code taken under a lock on the activity so concurrent callers each get a
        // distinct value.
        val localRequestCode = synchronized(this) { ++currentRequestId }
        runOnUiThread {
            try {
                // Runs on the UI thread because the dialog and the system prompt must be started
                // there.
                requestPermissions(localRequestCode, permissions, message, object : PermissionListener {
                    override fun onResult(requestCode: Int, requestPermissions: Array<String>, grantResults: IntArray): Boolean {
                        if (requestCode != localRequestCode) return false
                        if (permissions.size < requestPermissions.size) return false
                        if (requestPermissions.isEmpty() && permissions.isNotEmpty()) return false
                        // Any name in the result that this Task did not ask for makes it decline
                        // the result.
                        if (requestPermissions.filter { !permissions.contains(it) }.isNotEmpty()) return false
                        // The Boolean is true only when every grantResults entry equals
                        // PERMISSION_GRANTED; an empty array also yields true.
                        if (deferred.isActive) deferred.complete(grantResults.filter { it != PackageManager.PERMISSION_GRANTED }.isEmpty())
                        return true
                    }
                })
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
            }
        }
        return Task(deferred)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permissionsIterator = permissionListeners.iterator()
        // A listener that returns false stays for later results; one returning true is removed
        // through the iterator.
        while (permissionsIterator.hasNext()) {
            if (permissionsIterator.next().onResult(requestCode, permissions, grantResults)) permissionsIterator.remove()
        }
    }

    interface PermissionListener {
        fun onResult(requestCode: Int, requestPermissions: Array<String>, grantResults: IntArray): Boolean
    }
}
