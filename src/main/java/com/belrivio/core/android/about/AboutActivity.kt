/*
 * Shows an about screen listing the app's build components, then adds the versions the connected
 * device reports, and lets the user export logs. onCreate fills the list from Platform.buildInfo
 * and binds the service; once bound, it asks the current device for its versions and appends them
 * to that same list. exportLogs disables the button and shows a spinner, requests storage
 * permissions, writes the log file, then offers to share it or show where it is. Each completion
 * path re-enables the button and hides the spinner, and onDestroy closes the connection.
 */
package com.belrivio.core.android.about

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import com.belrivio.android.R
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.permission.PermissionActivity
import com.belrivio.core.android.util.nimSetActionBar
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import java.io.File
import java.util.LinkedList

class AboutActivity : PermissionActivity() {

    private lateinit var listView : ListView
    private lateinit var listAdapter : AboutAdapter
    /**
     * Set from the bind call, read by the bind callback and by exportLogs, and closed in
     * onDestroy.
     */
    var serviceConnection : BELRIVIOServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.belrivio_activity_about)

        this.title = getString(R.string.about)
        nimSetActionBar()

        // A copy, so the device entries appended later leave Platform.buildInfo.components as it
        // was.
        val components = LinkedList(Platform.buildInfo.components)
        listAdapter = AboutAdapter(this.applicationContext, components)
        listView = findViewById(R.id.aboutListView)
        listView.adapter = listAdapter
        listView.isEnabled = true

        serviceConnection = BELRIVIOServiceConnection.bindServiceToActivity(this).onComplete {
            try {
                // Reading the result rethrows a failed bind, so it reaches the outer catch, which
                // shows a toast and reports it to analytics.
                it.result // Throw Exception

                // The local copy shadows the property so the null check holds for the calls below;
                // an unconnected service simply leaves the list as it was.
                val serviceConnection = serviceConnection
                if (serviceConnection == null || !serviceConnection.isConnected) return@onComplete

                // If there is no current device or no api, the chain yields null and no versions
                // are fetched, with no message.
                serviceConnection.currentDevice?.api?.getDeviceVersions()?.onComplete {
                    try {
                        val componentInfos = it.result.getComponentInfos()
                        components.addAll(componentInfos)
                        // Passes the list that already holds the build components, so device
                        // entries appear after them.
                        listAdapter.updateElements(components)
                    } catch (e: Throwable) {
                        // Posted through runOnUiThread so the toast is shown on the main thread,
                        // whichever thread completes the task.
                        runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                        Platform.analytics.handleError(e)
                    }
                }
            } catch (e: Throwable) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                Platform.analytics.handleError(e)
            }
        }
    }

    /**
     * Opens the licence screen; v is not read.
     */
    fun showLicenses(v: View) {
        startActivity(Intent(this, LicenseActivity::class.java))
    }

    fun exportLogs(v: View) {

        // The button stays disabled until one of the completion paths below enables it again, so a
        // second export cannot start meanwhile.
        findViewById<Button>(R.id.export_logs_button).isEnabled = false
        val spinner = findViewById<ProgressBar>(R.id.spinner)
        spinner.visibility = View.VISIBLE


        requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                getString(R.string.log_export_needs_permission)
        ).onSuccess { granted ->
            if (granted) {
                // Passes null as the connection manager when no service connection was ever made.
                Log.exportLogToFile(serviceConnection?.connectionManager).onComplete { task ->
                    runOnUiThread {
                        findViewById<Button>(R.id.export_logs_button).isEnabled = true
                        spinner.visibility = View.GONE

                        // Button and spinner are reset first; the dialog is skipped once the
                        // activity is destroyed, since it needs the activity's window.
                        if (isDestroyed) return@runOnUiThread
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.export_log_files))
                        builder.setPositiveButton("Share") { dialog, which ->

                            // Shared as a content URI of the manifest's FileProvider, so that
                            // the receiving apps can open it with the grants below.
                            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(task.result?.absolutePath))
                            val intent = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .putExtra(Intent.EXTRA_STREAM, uri)

                            val chooserIntent = Intent.createChooser(intent, getString(R.string.share_logs))

                            // Each app that can handle the send intent gets read and write access
                            // to the URI directly, since the flag on the inner intent of a chooser
                            // may not reach the chosen target.
                            val resInfoList = packageManager
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                            for (resolveInfo in resInfoList) {
                                // This local shadows the activity's own packageName inside the
                                // loop.
                                val packageName = resolveInfo.activityInfo.packageName
                                grantUriPermission(packageName, uri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            startActivity(chooserIntent)
                            dialog.cancel()
                        }
                        builder.setNegativeButton(getString(R.string.show_file_location)) { _, _ ->
                            val builder2 = AlertDialog.Builder(this)
                            builder2.setTitle(getString(R.string.log_file_location))
                            // The path text is fixed and names only the package folder and its
                            // cache.
                            builder2.setMessage("Internal Storage -> Android -> Data -> " +
                                    applicationContext.packageName + " -> cache")
                            builder2.setNegativeButton(getString(R.string.log_file_close)) { dialog, which ->
                                dialog.cancel()
                            }
                            builder2.create()
                            builder2.show()
                        }
                        builder.setNeutralButton(getString(R.string.log_file_close)) { dialog, which ->
                            dialog.cancel()
                        }
                        builder.create()
                        builder.show()
                    }
                }.onError {
                    // Export failed: the button is enabled again, the error is logged and a
                    // generic toast is shown.
                    runOnUiThread {
                        findViewById<Button>(R.id.export_logs_button).isEnabled = true
                        Log.e("AboutActivity","Exporting Logfile failed", it)
                        spinner.visibility = View.GONE
                        Toast.makeText(this, "Error on exporting Log", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Permission denied: the UI is reset and the user is told why no export happened.
                runOnUiThread {
                    spinner.visibility = View.GONE
                    findViewById<Button>(R.id.export_logs_button).isEnabled = true
                    Toast.makeText(this, R.string.log_export_needs_permission, Toast.LENGTH_LONG).show()
                }
            }
        }.onError {
            // The permission request itself failed; userMessage turns the error into the toast
            // text.
            runOnUiThread {
                spinner.visibility = View.GONE
                findViewById<Button>(R.id.export_logs_button).isEnabled = true
                Toast.makeText(this, userMessage(it), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow behaves like the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-safe, in case the activity is destroyed before serviceConnection is assigned.
        serviceConnection?.close()
    }
}
