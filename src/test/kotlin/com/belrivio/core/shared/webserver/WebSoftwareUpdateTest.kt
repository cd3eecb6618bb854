package com.belrivio.core.shared.webserver

import android.os.Looper
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.hex
import com.soywiz.klock.seconds
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Job: a web page validates an update file and installs it to the connected HS50, following its progress events. */
@RunWith(RobolectricTestRunner::class)
class WebSoftwareUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java)
    @After
    fun stopServer() {
        BELRIVIOWebServer.stop()
        service.destroy()
    }

    @Test
    fun aHexFileIsValidatedAndInstalledWithTheTokenAndItsProgressEventsArriveInOrder() {
        HS50StandIn.preparePhone(app)
        AndroidPlatform.init(app)
        val hs50 = HS50StandIn("W3B07", address = "AA:BB:CC:DD:EE:37").advertise()
        val manager = service.create().get().connectionManager
        BELRIVIOWebServer.start(manager, securityToken = "h3-secret")
        manager.connectAsync(BluetoothDeviceMacAddress(hs50.address), scanTimeout = 30.seconds)
        val end = System.currentTimeMillis() + 40_000
        while (manager.currentDevice?.isConnected != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val (text, data) = hex(200)
        val path = File(app.cacheDir, "loader.hex").apply { writeText(text) }.path
        val client = WebTestClient().apply { whileWaiting = { shadowOf(Looper.getMainLooper()).idle() } }
        val request = { id: Int, name: String, token: String ->
            client.action("DEVICE_REQUEST", id, name, hs50.address, """{"securityToken":"$token","file":"$path"}""")
        }

        val refused = request(1, "PerformSoftwareUpdate", "guess")
        assertEquals("Incorrect or missing security token!", refused.text("message"))
        assertEquals("false", refused.text("success"))

        val info = request(2, "ValidateSoftwareUpdate", "h3-secret")["data"]!!.jsonObject
        assertEquals("Bootloader Version Unknown", info.text("name"))
        assertEquals("Bootloader", info.text("type"))
        assertEquals("true", info.text("isSupported"))

        val done = request(3, "PerformSoftwareUpdate", "h3-secret")
        assertEquals("ok", done["data"]!!.jsonObject.text("status"))
        // the events may trail the reply
        val progress = { client.events.map { it["event"]!!.jsonObject }.filter { it.text("name") == "SoftwareUpdateProgress" }.map { it["data"]!!.jsonObject } }
        val until = System.currentTimeMillis() + 20_000
        while (progress().none { it.text("complete") == "true" } && System.currentTimeMillis() < until) {
            client.whileWaiting()
            Thread.sleep(10)
        }
        assertEquals(data, hs50.updatePackages["LoadBootloader"]!!.joinToString(""))

        // 6400 hex digits in 50 packages of 128: the events count up to 100 % in the order they were sent
        val sent = progress().filter { it.text("isSending") == "true" && it.text("complete") == "false" }.map { it.text("progressPercent").toInt() }
        assertEquals((1..50).map { 10 + 90 * it / 50 }, sent)
        assertEquals("true", progress().last().text("complete"))
    }
}
