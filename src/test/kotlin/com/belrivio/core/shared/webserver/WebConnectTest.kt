package com.belrivio.core.shared.webserver

import com.belrivio.core.android.accessibilityservice.BelrivioAccessibilityService
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** A web page connects an HS50 over the websocket of the server the accessibility service starts when Android connects it. */
@RunWith(RobolectricTestRunner::class)
class WebConnectTest {
    private lateinit var managerService: BELRIVIOConnectionManagerService
    private lateinit var service: BelrivioAccessibilityService

    @Before
    fun connectService() {
        HS50StandIn.preparePhone(RuntimeEnvironment.getApplication())
        managerService = bindConnectionManagerService()
        service = Robolectric.buildService(BelrivioAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idleUntil("the web server runs") { BELRIVIOWebServer.isRunning }
    }

    @After
    fun unbindService() {
        service.onUnbind(null)
        managerService.onDestroy()
    }

    @Test
    fun connectByCodeListDisconnectWithShutdownAndReconnectByAddress() {
        val hs50 = HS50StandIn("K7Q2M").advertise()
        val client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        client.event("SocketConnect", "\"currentConnectionCount\":1")

        val connect = client.action("GENERAL_REQUEST", 1, "ConnectToConnectionCode",
            data = """{"connectionCode":"XXConnectHSD50XX:K7Q2M","scanTimeout":30000}""")
        assertTrue("$connect", connect.success())
        val info = connect["data"]!!.jsonObject
        assertEquals(hs50.address, info.text("address"))
        assertEquals("1.3", info.text("protocolVersion"))
        assertEquals("true", info.text("isConnected"))
        assertEquals("K7Q2M", client.event("ConnectDeviceFound")["data"]!!.jsonObject.text("connectionCode"))
        assertEquals(hs50.address, client.event("DidStartConnecting")["data"]!!.jsonObject.text("address"))
        assertEquals("true", client.event("ConnectEvent")["data"]!!.jsonObject.text("isConnected"))

        val devices = client.action("GENERAL_REQUEST", 2, "GetConnectedDevices")["data"]!!.jsonObject["devices"]!!.jsonArray
        assertEquals(listOf(hs50.address), devices.map { it.jsonObject.text("address") })
        assertTrue(client.action("DEVICE_REQUEST", 3, "IsConnected", hs50.address).success())

        val disconnect = client.action("DEVICE_REQUEST", 4, "Disconnect", data = """{"shutdown":true}""")
        assertTrue("$disconnect", disconnect.success())
        assertEquals("USER_INITIATED", client.event("DisconnectEvent")["data"]!!.jsonObject.text("reason"))
        assertTrue(hs50.received.toString(), hs50.received.any { it.matches(Regex("\\?\\w\\wAllowShutdownOnDC1")) })
        assertEquals("Device is not connected.", client.action("DEVICE_REQUEST", 5, "IsConnected").text("message"))
        assertTrue(client.action("GENERAL_REQUEST", 6, "GetConnectedDevices")["data"]!!.jsonObject["devices"]!!.jsonArray.isEmpty())

        val again = client.action("GENERAL_REQUEST", 7, "ConnectToAddress", data = """{"address":"${hs50.address}","scanTimeout":30000}""")
        assertTrue("$again", again.success())
        assertEquals(hs50.address, client.event("ConnectDeviceFound")["data"]!!.jsonObject.text("address"))
        assertEquals("true", client.event("ConnectEvent")["data"]!!.jsonObject.text("isConnected"))
        assertFalse(client.action("GENERAL_REQUEST", 8, "ConnectToAddress", data = "{}").success())
    }

    @Test
    fun connectByCodeWithNoSuchHS50TimesOut() {
        val client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        client.event("SocketConnect", "\"currentConnectionCount\":1")
        val connect = client.action("GENERAL_REQUEST", 1, "ConnectToConnectionCode",
            data = """{"connectionCode":"XXConnectHSD50XX:K7Q2M","scanTimeout":1000}""")
        assertFalse("$connect", connect.success())
        assertEquals("Could not find device in time.", connect.text("message"))
    }
}
