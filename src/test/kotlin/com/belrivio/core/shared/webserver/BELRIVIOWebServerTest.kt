package com.belrivio.core.shared.webserver

import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.belrivio.core.android.awaitStartedActivity
import com.belrivio.core.android.device.DeviceConnectActivity
import com.belrivio.core.android.idleUntil
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

// A phone with Bluetooth LE on, location on and the permissions granted, but no scanner near.
@RunWith(RobolectricTestRunner::class)
class BELRIVIOWebServerTest : WebServerOnPreparedPhone() {
    @Test
    fun webPageGetsConnectionCodeJsVersionAndGeneralActions() {
        val client = WebTestClient()

        val data = client.action("GENERAL_REQUEST", 1, "getconnectioncode")["data"]!!.jsonObject
        assertTrue(data.text("connectionCode").startsWith("XXConnectHSD50XX:"))
        assertTrue(data.text("qrCodeImage").isNotEmpty())

        for ((id, name) in listOf("CheckForDongleUpdate", "SearchForBelrivioDevices", "CancelSearch").withIndex()) {
            val reply = client.action("GENERAL_REQUEST", id + 2, name)
            assertTrue(reply.toString(), reply.success())
        }

        client.send("""{"type":"JS"}""")
        val js = client.next("JS").text("js")
        assertEquals(javaClass.classLoader!!.getResource("belrivio.bundle.js")!!.readText(), js)

        client.send("""{"type":"NWL_VERSION"}""")
        assertEquals("5", client.next("NWL_VERSION").text("version"))
    }

    @Test
    fun deviceActionsWithoutADeviceGetTheErrorReply() {
        val client = WebTestClient()
        val general = client.action("GENERAL_REQUEST", 1, "IsConnected")
        assertFalse(general.success())
        assertEquals("Device is not connected.", general.text("message"))

        val unknown = client.action("DEVICE_REQUEST", 2, "IsConnected", "AA:BB:CC:DD:EE:FF")
        assertEquals("GENERAL ERROR", unknown.text("name"))
        assertTrue(unknown.text("message").contains("AA:BB:CC:DD:EE:FF"))

        val missing = client.action("GENERAL_REQUEST", 3, "NoSuchAction")
        assertEquals("GENERAL ERROR", missing.text("name"))
        assertFalse(missing.success())
    }

    @Test
    fun malformedJsonGetsTheErrorReplyAndTheServerKeepsServing() {
        val client = WebTestClient()
        client.send("""{"type":"GENERAL_REQUEST","id":1,""")
        val reply = client.next("ACTION")["action"]!!.jsonObject
        assertEquals("GENERAL ERROR", reply.text("name"))
        assertFalse(reply.success())

        assertTrue(client.action("GENERAL_REQUEST", 2, "CheckForDongleUpdate").success())
        client.socket.abort()
        val deadline = System.currentTimeMillis() + 10_000
        while (BELRIVIOWebServer.isSocketActive && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(BELRIVIOWebServer.isSocketActive)
    }

    @Test
    fun webPageLogsExportsTheLogOpensTheConnectScreenAndCancelsAConnect() {
        val client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        client.send("""{"type":"LOG","level":"WARN","message":"from the page"}""")
        assertTrue(client.action("GENERAL_REQUEST", 1, "ExportLog").success())
        assertTrue(ShadowLog.getLogs().any { it.type == Log.WARN && it.msg == "from the page" })
        idleUntil("the log export is written") { RuntimeEnvironment.getApplication().externalCacheDir!!.list()!!.isNotEmpty() }

        assertTrue(client.action("GENERAL_REQUEST", 2, "DisplayConnectActivity").success())
        assertEquals(DeviceConnectActivity::class.java.name, awaitStartedActivity()?.component?.className)

        // No HS50 with this code is near: the connect searches until the page cancels it, and both get their reply.
        client.send("""{"type":"GENERAL_REQUEST","id":3,"action":{"name":"ConnectToConnectionCode","data":{"connectionCode":"K7Q2M"}}}""")
        idleUntil("the connect searches") { shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        client.send("""{"type":"GENERAL_REQUEST","id":4,"action":{"name":"CancelConnect","data":{"connectionCode":"K7Q2M"}}}""")
        val replies = List(2) { client.next("ACTION") }.associate { it.text("id") to it["action"]!!.jsonObject }
        assertTrue(replies["4"]!!.success())
        assertFalse(replies["3"]!!.success())
    }
}
