package com.belrivio.core.android.firmwareupgrade

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import com.belrivio.android.R
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class SoftwareUpgradeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(SoftwareUpgradeActivity::class.java,
        Intent(app, SoftwareUpgradeActivity::class.java)).setup().get()

    @Test
    fun withoutAnHs50TheScreenClosesAndWithAnUnconnectedOneItSaysNoHs50IsConnected() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
        val service = bindConnectionManagerService()

        // No device known: nothing to upgrade, the screen closes.
        val none = open()
        idleUntil("the screen closes") { none.isFinishing }

        // An HS50 that is found but not (yet) connected.
        service.connectionManager.connectAsync(BluetoothDeviceMacAddress("AA:BB:CC:DD:EE:02"), null, { _: SearchScanResult -> })
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02")
        shadowOf(device).setName("HS 50")
        idleUntil("the device is registered") {
            // It advertises until the scan picks it up.
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0)) }
            service.connectionManager.currentDevice != null
        }

        val upgrade = open()
        val info = upgrade.findViewById<TextView>(R.id.progress_info)!!
        idleUntil("the state is shown") { info.text.isNotEmpty() }
        assertEquals(app.getString(R.string.no_hs50_connected), info.text.toString())
        assertFalse(upgrade.isFinishing)
    }
}
