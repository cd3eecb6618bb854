package com.belrivio.core.android.framework

import android.app.Notification
import android.app.NotificationManager
import com.belrivio.android.R
import com.belrivio.core.android.awaitStartedActivity
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.device.DeviceConnectActivity
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun foregroundNotificationFollowsTheConnectionAndTheAlertsActionsDisconnectAndConnect() {
        HS50StandIn.preparePhone(app)
        val hs50 = HS50StandIn("K7Q2M", address = "AA:BB:CC:DD:EE:07").advertise()
        val service = bindConnectionManagerService()
        val manager = service.connectionManager
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun foreground() = shadowOf(service).lastForegroundNotification.text(Notification.EXTRA_TITLE)
        // The alerts by their ids (UPDATE_NOTIFICATION_ID, DISCONNECT_NOTIFICATION_ID): a manager left by an earlier test
        // in this JVM can post a disconnect alert through the shared notification object.
        fun alert(id: Int) = notifications.getNotification(id)!!

        // As the accessibility service turns it on: the service runs in the foreground, saying nothing is connected.
        val connection = BELRIVIOServiceConnection.bindServiceToActivity(app)
        idleUntil("the service is bound") { connection.isReady }
        connection.enableBackgroundAndNotifications()
        assertEquals(app.getString(R.string.notification_title_disconnected), foreground())

        manager.connectAsync(BluetoothDeviceMacAddress(hs50.address), deviceFound = {})
        idleUntil("the device is connected", 20) { manager.currentDevice?.isConnected == true }
        val device = manager.currentDevice!!
        idleUntil("the notification says connected") { foreground() == app.getString(R.string.notification_title_connected) }

        // An update finished: its alert's Disconnect action takes the alert away and disconnects the device.
        BELRIVIONotificationService.showUpgradeDoneNotification(device)
        val update = alert(9875)
        assertEquals(app.getString(R.string.firmware_upgrade_success), update.text(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.menu_disconnect), update.actions.single().title.toString())
        update.actions.single().actionIntent.send()
        idleUntil("the notification says disconnected") { foreground() == app.getString(R.string.notification_title_disconnected) }
        assertFalse(device.isConnected)

        // The disconnect alert replaces it; its Connect action opens the connect screen.
        val disconnected = alert(9876)
        assertEquals(app.getString(R.string.notification_title_disconnected), disconnected.text(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.menu_connect), disconnected.actions.single().title.toString())
        disconnected.actions.single().actionIntent.send()
        assertEquals(DeviceConnectActivity::class.java.name, awaitStartedActivity()?.component?.className)
    }
}
