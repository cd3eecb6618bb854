package com.belrivio.core.android.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belrivio.android.R
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun listShowsScannedDevicesPullToRefreshEndsTheSpinnerADeviceGoneLeavesAndATapPicksTheDevice() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
        bindConnectionManagerService()
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, Intent(app, DeviceListActivity::class.java)).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.deviceListView)!!
        assertEquals(0, recycler.adapter!!.itemCount)

        // An HS50 advertises: Android hands the result to the scan the screen started.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")
        shadowOf(device).setName("HS 50")
        idleUntil("the device is listed") {
            // It advertises until the scan picks it up.
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0)) }
            recycler.adapter!!.itemCount == 1
        }
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 1000)
        val row = recycler.getChildAt(0)
        assertEquals("HS 50", row.findViewById<TextView>(R.id.device_name)!!.text.toString())
        assertEquals("AA:BB:CC:DD:EE:01", row.findViewById<TextView>(R.id.device_address)!!.text.toString())
        assertEquals("-60", row.findViewById<TextView>(R.id.device_rssi)!!.text.toString())

        // Pull to refresh while the scan is still running: the spinner ends and the list stays.
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals(1, recycler.adapter!!.itemCount)

        // The HS50 goes away while a phone nearby keeps advertising: 15 s after it was last seen, the list is told it left.
        val told = mutableListOf<Int>()
        recycler.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told += recycler.adapter!!.itemCount }
        })
        val phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:09").also { shadowOf(it).setName("Pixel") }
        idleUntil("the list is told the HS50 left", seconds = 30) {
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(phone, null, -70, 0)) }
            told.lastOrNull() == 0
        }
        // It comes back.
        idleUntil("the device is listed again") {
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0)) }
            told.lastOrNull() == 1
        }
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 1000)

        // Tapping the row returns its address to the connect screen.
        val y = recycler.getChildAt(0).let { it.top + it.height / 2f }
        recycler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, y, 0))
        assertEquals(101, shadowOf(list).resultCode)
        assertEquals("AA:BB:CC:DD:EE:01", shadowOf(list).resultIntent.getStringExtra("connectedDeviceAddress"))
        assertTrue(list.isFinishing)
    }
}
