package com.belrivio.core.android.firmwareupgrade

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivio.android.R
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.hex
import com.belrivio.updatePackage
import com.belrivio.zip
import com.soywiz.klock.seconds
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
class SoftwareUpgradeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** An HS50 stand-in that takes 10 ms a package, connected, with storage permitted. */
    private fun connected(code: String, address: String): Pair<HS50StandIn, BELRIVIOConnectionManagerService> {
        HS50StandIn.preparePhone(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val hs50 = HS50StandIn(code, address = address).advertise().apply { packageMillis = 10 }
        val service = bindConnectionManagerService()
        service.connectionManager.connectAsync(BluetoothDeviceMacAddress(hs50.address), scanTimeout = 30.seconds)
        idleUntil("the HS50 is connected", 40) { service.connectionManager.currentDevice?.isConnected == true }
        return hs50 to service
    }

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

    /** Job: pick a release file, untick one of its packages, install; the screen shows progress and time left, also when reopened. */
    @Test
    fun aPickedReleaseInstallsTheChosenPackageWithProgressAlsoAfterReopening() {
        val (hs50, service) = connected("ACT05", "AA:BB:CC:DD:EE:35")

        val first = Robolectric.buildActivity(SoftwareUpgradeActivity::class.java, Intent(app, SoftwareUpgradeActivity::class.java)).setup()
        val screen = first.get()
        val info = screen.findViewById<TextView>(R.id.progress_info)!!
        idleUntil("a file is asked for") { info.text.toString() == app.getString(R.string.select_firmware_file) }
        screen.findViewById<Button>(R.id.button_select_file)!!.performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        // a release of a loader of 500 packages (long enough to reopen the screen meanwhile) and a BLE script
        val (text, data) = hex(2000)
        val release = zip("info.json" to """{"release": {"name": "Release 3", "version": "3.0"}}""".toByteArray(),
            "a.nimmstaupdate" to updatePackage("Loader 3", "Bootloader", "loader.hex", text.toByteArray()),
            "b.nimmstaupdate" to updatePackage("Script 3", "ScriptBLE", "script.uwc", ByteArray(100)))
        val uri = Uri.parse("content://com.example.documents/picked/update.zip")
        shadowOf(app.contentResolver).registerInputStream(uri, zip("release.nimmstaupdate" to release).inputStream())
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val list = screen.findViewById<RecyclerView>(R.id.softwarePackagesView)!!
        idleUntil("both packages are listed", 20) { list.childCount == 2 && info.text.toString() == app.getString(R.string.click_install_to_start) }
        assertTrue(list.getChildAt(0).isActivated && list.getChildAt(1).isActivated)

        // a tap on the script's row unticks it
        val row = list.getChildAt(1)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, row.left + 5f, row.top + 5f, 0))
        idleUntil("the script is unticked") { !list.getChildAt(1).isActivated && list.getChildAt(0).isActivated }

        screen.findViewById<Button>(R.id.button_install)!!.performClick()
        val estimate = screen.findViewById<TextView>(R.id.estimate)!!
        idleUntil("progress and time left are shown", 20) { info.text.contains("Uploading") && estimate.text.contains("seconds remaining") }

        // closed and reopened while it sends: the new screen takes up the running update
        first.pause().stop().destroy()
        val second = open()
        val secondInfo = second.findViewById<TextView>(R.id.progress_info)!!
        idleUntil("the running update is shown") { secondInfo.text.contains("Uploading") &&
                !second.findViewById<Button>(R.id.button_install)!!.isEnabled && !second.findViewById<Button>(R.id.button_select_file)!!.isEnabled }
        idleUntil("the upgrade succeeds", 60) { secondInfo.text.toString() == app.getString(R.string.firmware_upgrade_success) }
        assertEquals(data, hs50.updatePackages["LoadBootloader"]!!.joinToString(""))
        assertEquals(setOf("LoadBootloader"), hs50.updatePackages.keys)
    }

    /** Job: the HS50 is switched off mid-upload; the reopened screen shows the failure, and once the HS50 is back a file picked again installs. */
    @Test
    fun afterAnUploadCutByADisconnectAFilePickedAgainCanBeInstalled() {
        val (hs50, service) = connected("DROP6", "AA:BB:CC:DD:EE:36")
        fun pickAndInstall(screen: SoftwareUpgradeActivity, name: String, text: String) {
            val info = screen.findViewById<TextView>(R.id.progress_info)!!
            idleUntil("a file is asked for", 40) { info.text.toString() == app.getString(R.string.select_firmware_file) }
            screen.findViewById<Button>(R.id.button_select_file)!!.performClick()
            val uri = Uri.parse("content://com.example.documents/picked/$name")
            shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            idleUntil("the file is ready", 20) { info.text.toString() == app.getString(R.string.click_install_to_start) }
            assertTrue("the install button is enabled", screen.findViewById<Button>(R.id.button_install)!!.isEnabled)
            screen.findViewById<Button>(R.id.button_install)!!.performClick()
        }

        // a loader of 500 packages; the HS50 is switched off while it is sent, which closes the screen
        // (as off: the stand-in keeps advertising, so the phone stops looking for it until it is on again)
        val first = Robolectric.buildActivity(SoftwareUpgradeActivity::class.java, Intent(app, SoftwareUpgradeActivity::class.java)).setup()
        pickAndInstall(first.get(), "loader.hex", hex(2000).first)
        idleUntil("the upload runs", 20) { first.get().findViewById<TextView>(R.id.progress_info)!!.text.contains("Uploading") }
        service.connectionManager.currentDevice!!.prefersReconnect = false
        hs50.disconnect()
        idleUntil("the screen closes") { first.get().isFinishing }
        first.pause().stop().destroy()

        // reopened, the screen shows the failed upload; the HS50 is switched on again, nothing pending, and a file is picked again
        val second = open()
        val info = second.findViewById<TextView>(R.id.progress_info)!!
        idleUntil("the failure is shown", 20) { info.text.startsWith(app.getString(R.string.software_upgrade_error)) }
        hs50.updateStatus.fill(0)
        service.connectionManager.currentDevice!!.prefersReconnect = true
        val (text, data) = hex(40)
        pickAndInstall(second, "loader2.hex", text)
        idleUntil("the upgrade succeeds", 30) { info.text.toString() == app.getString(R.string.firmware_upgrade_success) }
        assertEquals(data, hs50.updatePackages["LoadBootloader"]!!.takeLast(10).joinToString(""))
    }
}
