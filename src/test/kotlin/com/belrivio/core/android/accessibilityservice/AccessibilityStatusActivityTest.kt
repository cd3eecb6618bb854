package com.belrivio.core.android.accessibilityservice

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.belrivio.android.R
import com.belrivio.core.android.awaitStartedActivity
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.idleUntil
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.android.device.DeviceConnectActivity
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.soywiz.klock.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccessibilityStatusActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun text(activity: AccessibilityStatusActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun cardsShowServiceAndDeviceStateAndAnEnabledServiceOpensTheConnectScreen() {
        bindConnectionManagerService()
        val controller = Robolectric.buildActivity(AccessibilityStatusActivity::class.java,
            Intent(app, AccessibilityStatusActivity::class.java)).setup()
        val status = controller.get()
        ShadowLooper.idleMainLooper()

        assertEquals(app.getString(R.string.belrivio_status_disabled_text), text(status, R.id.belrivio_status_enabled_text))
        assertEquals(app.getString(R.string.belrivio_status_disconnected_text), text(status, R.id.belrivio_status_connected_text))
        assertEquals(app.getString(R.string.belrivio_status_disconnected_subtext), text(status, R.id.belrivio_status_connected_subtext))
        assertEquals(View.GONE, status.findViewById<View>(R.id.belrivio_status_hid_card)!!.visibility)
        // A disabled service opens nothing by itself.
        assertNull(shadowOf(app).nextStartedActivity)

        // The service is switched on in the accessibility settings; back on the screen, the card turns to enabled
        // and, with no HS50 connected, the connect screen opens.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BelrivioAccessibilityService::class.java).flattenToString())
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.belrivio_status_enabled_text), text(status, R.id.belrivio_status_enabled_text))
        assertEquals("", text(status, R.id.belrivio_status_enabled_subtext))
        val connect = awaitStartedActivity()!!
        assertEquals(DeviceConnectActivity::class.java.name, connect.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, connect.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun aConnectedHs50ShowsOnItsCardAndTheMenuDisconnectsIt() {
        HS50StandIn.preparePhone(app)
        val manager = bindConnectionManagerService().connectionManager
        HS50StandIn("K7Q2M").advertise()
        val connecting = manager.connectAsync(HS50ConnectionCode("K7Q2M"), scanTimeout = 30.seconds)
        idleUntil("the HS50 is connected", 40) { connecting.isComplete }
        assertTrue(manager.currentDevice!!.isConnected)
        // HID mode asked for and switched off again: the HID card stays hidden
        (manager.currentDevice as BELRIVIOHidDeviceImpl).apply { prefersHIDMode = true; prefersHIDMode = false }

        val status = Robolectric.buildActivity(AccessibilityStatusActivity::class.java,
            Intent(app, AccessibilityStatusActivity::class.java)).setup().get()
        idleUntil("the card shows the HS50") {
            text(status, R.id.belrivio_status_connected_text) == app.getString(R.string.belrivio_status_connected_text) }
        assertEquals("", text(status, R.id.belrivio_status_connected_subtext))
        assertEquals(View.GONE, status.findViewById<View>(R.id.belrivio_status_hid_card)!!.visibility)

        // Disconnect from the menu: the card turns back and, as after any disconnect, the connect screen opens.
        shadowOf(status).clickMenuItem(R.id.disconnect)
        idleUntil("the card shows no HS50") {
            text(status, R.id.belrivio_status_connected_text) == app.getString(R.string.belrivio_status_disconnected_text) }
        assertEquals(DeviceConnectActivity::class.java.name, awaitStartedActivity()!!.component?.className)
    }
}
