package com.belrivio.core.android.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.belrivio.android.R
import com.belrivio.core.android.awaitStartedActivity
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceConnectActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun visible(activity: DeviceConnectActivity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    // As BELRIVIOConnectionManager.displayConnectionActivity starts it.
    private fun open(bluetoothOn: Boolean): DeviceConnectActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothAdapter.getDefaultAdapter().apply { if (bluetoothOn) enable() else disable() }
        bindConnectionManagerService()
        val intent = Intent(app, DeviceConnectActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("finishOnNewConnection", false)
        return Robolectric.buildActivity(DeviceConnectActivity::class.java, intent).setup().get()
    }

    @Test
    fun connectScreenShowsACodeAsksForLocationAndAfterARefusalOffersTheSettings() {
        val connect = open(bluetoothOn = true)

        idleUntil("a connection code is shown") { connect.findViewById<TextView>(R.id.connection_code_text)!!.text.isNotEmpty() }
        val code = connect.findViewById<TextView>(R.id.connection_code_text)!!.text.toString()
        assertEquals(5, code.length)
        assertTrue(connect.findViewById<android.widget.ImageView>(R.id.connection_code_image)!!.drawable != null)
        val request = shadowOf(connect).lastRequestedPermission
        assertEquals(location.toList(), request.requestedPermissions.toList())

        // The user refuses: the screen explains and offers the settings.
        connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(location.size) { PackageManager.PERMISSION_DENIED })
        idleUntil("the permission problem is shown") { visible(connect, R.id.permission_problem_layout) }
        assertTrue(!visible(connect, R.id.connect_layout))

        // Granted in the settings: the button checks again, and the connect layout with the code comes up.
        shadowOf(app).grantPermissions(*location)
        idleUntil("the refused check is over") { !connect.checkingPermissions }
        connect.findViewById<View>(R.id.permission_settings_button)!!.performClick()
        idleUntil("the connect layout is shown") { visible(connect, R.id.connect_layout) }
        assertTrue(!visible(connect, R.id.permission_problem_layout))
        assertEquals(code, connect.findViewById<TextView>(R.id.connection_code_text)!!.text.toString())
    }

    @Test
    fun withOnlyCoarseLocationGrantedTheScreenAsksForFineLocationAndARefusalShowsThePermissionProblem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val connect = open(bluetoothOn = true)
        idleUntil("the missing permission is asked for") { shadowOf(connect).lastRequestedPermission != null }
        val request = shadowOf(connect).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Android answers for the missing permission only.
        connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil("the permission problem is shown") { visible(connect, R.id.permission_problem_layout) }
        assertTrue(!visible(connect, R.id.connect_layout))
    }

    @Test
    fun withBluetoothOffTheConnectScreenSaysSoAndCloses() {
        shadowOf(app).grantPermissions(*location)
        val connect = open(bluetoothOn = false)
        idleUntil("the screen closes") { connect.isFinishing }
        assertEquals("Error: " + app.getString(R.string.bluetooth_disabled_please_enable_bluetooth), ShadowToast.getTextOfLatestToast())
    }

    private fun code(connect: DeviceConnectActivity) = connect.findViewById<TextView>(R.id.connection_code_text)!!.text.toString()

    // As the connection manager opens it when a connect screen is needed.
    private fun openFromConnectionManager(finishOnNewConnection: Boolean) = bindConnectionManagerService().connectionManager.let { manager ->
        manager.displayConnectionActivity(finishOnNewConnection)
        val intent = awaitStartedActivity()!!
        assertEquals(DeviceConnectActivity::class.java.name, intent.component!!.className)
        assertEquals(finishOnNewConnection, intent.getBooleanExtra("finishOnNewConnection", !finishOnNewConnection))
        manager to Robolectric.buildActivity(DeviceConnectActivity::class.java, intent).setup().get()
    }

    @Test
    fun theScreenConnectsToTheHS50ThatScansItsCodeAndCloses() {
        HS50StandIn.preparePhone(app)
        shadowOf(app).denyPermissions(*location)
        val (manager, connect) = openFromConnectionManager(false)
        idleUntil("the location permission is asked for") { code(connect).isNotEmpty() && shadowOf(connect).lastRequestedPermission != null }

        // The HS50 scans the code (and advertises it); the permission is granted and the search starts.
        val hs50 = HS50StandIn(code(connect), address = "AA:BB:CC:DD:EE:05").advertise()
        val request = shadowOf(connect).lastRequestedPermission
        shadowOf(app).grantPermissions(*location)
        connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(location.size) { PackageManager.PERMISSION_GRANTED })
        idleUntil("the screen closes", seconds = 20) { connect.isFinishing }
        assertEquals(hs50.address, manager.currentDevice!!.address.toString())
        assertTrue(manager.currentDevice!!.isConnected)
    }

    @Test
    fun openedToFinishOnANewConnectionTheScreenClosesWhenAnotherDeviceConnects() {
        HS50StandIn.preparePhone(app)
        val other = HS50StandIn("B3X9Z", address = "AA:BB:CC:DD:EE:06").advertise()
        val (manager, connect) = openFromConnectionManager(true)
        idleUntil("the code connect runs") { code(connect).isNotEmpty() && connect.connectTask?.isComplete == false }

        // The app connects a device by its address, not through the screen's code.
        manager.connectAsync(BluetoothDeviceMacAddress(other.address), deviceFound = {})
        idleUntil("the screen closes", seconds = 20) { connect.isFinishing }
        assertTrue(manager.currentDevice!!.isConnected)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDevicePickedFromTheDeviceListIsConnectedAndTheOtherReceivesNothing() {
        HS50StandIn.preparePhone(app)
        val picked = HS50StandIn("P1CK7", address = "AA:BB:CC:DD:EE:07").advertise()
        val other = HS50StandIn("0THR8", address = "AA:BB:CC:DD:EE:08").advertise()
        val (manager, connect) = openFromConnectionManager(false)
        idleUntil("the code connect runs") { connect.connectTask?.isComplete == false }

        // "Select from the device list"; DeviceListActivity answers result code 101 with the picked address.
        connect.findViewById<View>(R.id.select_device_button)!!.performClick()
        val list = shadowOf(connect).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, list.intent.component!!.className)
        shadowOf(connect).receiveResult(list.intent, 101, Intent().putExtra("connectedDeviceAddress", picked.address))
        idleUntil("the screen closes", seconds = 20) { connect.isFinishing }
        assertEquals(picked.address, manager.currentDevice!!.address.toString())
        assertTrue(manager.currentDevice!!.isConnected)
        assertTrue(other.received.isEmpty())
    }
}
