/*
 * Lists nearby devices found by a device search and returns the tapped device's address to the
 * caller. Once the service binding completes in onCreate, the first scan starts. onResume starts a
 * scan, onPause cancels it, and swipe-to-refresh restarts only after the previous scan task has
 * completed. Scan callbacks update the adapter on the UI thread. The chosen address is returned
 * with result code 101 under the extra "connectedDeviceAddress".
 */
package com.belrivio.core.android.device

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belrivio.android.R
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.permission.PermissionActivity
import com.belrivio.core.android.util.nimSetActionBar
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.promise.Task

class DeviceListActivity : PermissionActivity(), BELRIVIOEventHandler {

    private lateinit var serviceConnection: BELRIVIOServiceConnection
    private lateinit var listAdapter: DeviceListAdapter
    private lateinit var listView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Holds the latest search. It stays null when connectionManager is null, and it is used both
     * to gate refresh and to cancel on pause.
     */
    private var scanTask: Task<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_devices)
        setContentView(R.layout.belrivio_activity_device_list)
        nimSetActionBar()

        // Errors from the first scan are posted to the UI thread as a toast instead of escaping
        // the completion callback.
        serviceConnection = BELRIVIOServiceConnection.bindServiceToActivity(this).onComplete {
            try {
                scanLeDevice(true)
            } catch (e: Throwable) {
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        listAdapter = DeviceListAdapter(applicationContext)
        listView = findViewById(R.id.deviceListView)
        listView.adapter = listAdapter
        listView.layoutManager = LinearLayoutManager(this)
        listView.isEnabled = true

        listView.addOnItemTouchListener(
                RecyclerItemClickListener(this, listView, object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val device = listAdapter.getDevice(position)
                        // A position with no device gives null, so that tap is ignored.
                        if (device != null) {
                            val data = Intent()
                            data.putExtra("connectedDeviceAddress", device.address.toString())
                            setResult(101, data)
                            finish()
                        }
                    }

                    override fun onItemLongClick(view: View, position: Int) {}
                })
        )

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorAccent))
        swipeRefreshLayout.setOnRefreshListener {
            // If a scan is still running, or no task exists (null never equals true), refresh only
            // hides the spinner.
            if (scanTask?.isComplete == true) {
                scanLeDevice(true)
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        scanLeDevice(true)
    }

    fun scanLeDevice(enable: Boolean) {
        if (enable) {
            runOnUiThread {
                // Clearing is posted to the UI thread because this method is also called from the
                // binding completion callback.
                listAdapter.clear()
            }
            try {
                scanTask = serviceConnection.connectionManager?.searchForBELRIVIODevices { scanRecord, deviceListUpdateAction ->
                    runOnUiThread {
                        when (deviceListUpdateAction) {
                            // Only REMOVE drops a record; every other action adds or updates it
                            // through addDevice.
                            INIMMSTAConnectionManager.DeviceListUpdateAction.REMOVE -> listAdapter.removeDevice(scanRecord)
                            else -> listAdapter.addDevice(scanRecord)
                        }
                    }
                }
            } catch (e: BluetoothException) {
                // A BluetoothException closes the list without setting a result. Other exceptions
                // propagate to the caller.
                finish()
            }
        } else {
            scanTask?.cancel()
        }

        // Runs after both starting and cancelling so the options menu reflects the new scan state.
        invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Cancels the running search while the activity is not in the foreground.
        scanLeDevice(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceConnection.close()
    }

    override fun didStartConnecting(device: BELRIVIODevice) {
        // Runs the interface's default handling first, then closes the list once a connection
        // begins.
        super<BELRIVIOEventHandler>.didStartConnecting(device)
        finish()
    }

    companion object {
        private const val REQUEST_PERMISSION_LOCATION = 23
    }
}
