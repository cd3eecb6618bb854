package com.belrivio.core.shared.webserver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import com.belrivio.core.android.bluetooth.HS50StandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** What happens around the HS50 reaches the websocket clients as events. */
@RunWith(RobolectricTestRunner::class)
class WebEventsTest : WebServerOnPreparedPhone() {
    private fun JsonObject.data(key: String) = this["data"]!!.jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun socketsSearchTouchButtonScanBatteryChargingAndTriggerEvents() {
        val hs50 = HS50StandIn("K7Q2M").advertise()
        val gone = HS50StandIn("B3X9Z", address = "AA:BB:CC:DD:EE:02").advertise()
        val client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        WebTestClient().socket.abort()
        client.event("SocketConnect", "\"currentConnectionCount\":2")
        client.event("SocketDisconnect", "\"currentConnectionCount\":1")

        assertTrue(client.action("GENERAL_REQUEST", 1, "SearchForBelrivioDevices").success())
        assertEquals("K7Q2M", client.event("DeviceFound", hs50.address).data("connectionCode"))
        assertEquals("HS 50", client.event("DeviceFound", gone.address).data("deviceName"))
        // The second HS50 stops advertising: once it is unseen for 15 s while the other one is seen, it is removed.
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner), "scanResults")
            .removeIf { it.device.address == gone.address }
        assertEquals("B3X9Z", client.event("DeviceRemoved", gone.address, seconds = 40).data("connectionCode"))
        assertTrue(client.action("GENERAL_REQUEST", 2, "CancelSearch").success())

        assertTrue(client.action("GENERAL_REQUEST", 3, "ConnectToConnectionCode", data = """{"connectionCode":"K7Q2M"}""").success())
        val device = service.get().connectionManager.currentDevices.connectedDevices.single()
        val layout = device.setLayout("""<BelrivioLayout name="Buttons" version="1.0"><device width="1.54" height="1.54" pxx="200" pxy="200">
            <Screen default="true"><StaticElements><Button name="done" x="0" y="100" width="200" height="100">Done</Button></StaticElements></Screen>
            </device></BelrivioLayout>""")
        val end = System.currentTimeMillis() + 20_000
        while (!layout.isComplete && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }

        hs50.sendTouch(199, 0)
        assertEquals(listOf("200.0", "0.0"), client.event("TouchEvent", hs50.address).let { listOf(it.data("x"), it.data("y")) })
        hs50.sendTouch(100, 150)
        assertEquals("done", client.event("ButtonEvent", hs50.address).data("name"))
        hs50.sendScan("4006381333931")
        assertEquals("4006381333931", client.event("ScanEvent", hs50.address).data("barcode"))
        hs50.sendEvent("BatterySOCChangedEvent", "32")
        assertEquals("50", client.event("BatteryLevelChanged", hs50.address).data("batteryLevel"))
        hs50.sendEvent("ChargingEvent")
        assertEquals("50", client.event("StartChargingEvent", hs50.address).data("batteryLevel"))
        hs50.sendEvent("RemovedFromChargerEvent")
        client.event("StopChargingEvent", hs50.address)
        // trigger presses with the device's clock (1 hex digit s, 3 hex digits ms): one within 300 ms after is a double trigger
        hs50.sendEvent("TriggerEvent", "1234")
        client.event("TriggerEvent", hs50.address)
        hs50.sendEvent("TriggerEvent", "12FF")
        client.event("DoubleTriggerEvent", hs50.address)
        hs50.sendEvent("TriggerEvent", "1320")
        client.event("TripleTriggerEvent", hs50.address)
    }
}
