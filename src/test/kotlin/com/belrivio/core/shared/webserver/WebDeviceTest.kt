package com.belrivio.core.shared.webserver

import com.belrivio.core.android.awaitReceived
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.util.KeyboardApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Device actions over the websocket on a connected HS50 stand-in: each reply, and what reached the device. */
@RunWith(RobolectricTestRunner::class)
class WebDeviceTest {
    private val service = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java)
    private lateinit var hs50: HS50StandIn
    private lateinit var client: WebTestClient
    private var id = 1

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        HS50StandIn.preparePhone(app)
        AndroidPlatform.init(app)
        hs50 = HS50StandIn("K7Q2M").advertise()
        BELRIVIOWebServer.start(service.create().get().connectionManager)
        client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        ok("ConnectToConnectionCode", """{"connectionCode":"K7Q2M","scanTimeout":30000}""")
        // the settings a connect sends after it completes end with ChangeScanEventType; they are not counted by sent
        hs50.awaitReceived("ChangeScanEventType")
    }

    @After
    fun stop() {
        BELRIVIOWebServer.stop()
        service.destroy()
    }

    /** Sends a DEVICE_REQUEST without an address (the first connected device); asserts success, gives the data. */
    private fun ok(name: String, data: String = "{}"): JsonObject {
        val reply = client.action("DEVICE_REQUEST", id++, name, data = data)
        assertTrue("$reply", reply.success())
        return reply["data"]!!.jsonObject
    }

    /** The messages the device received while [block] ran, without their request ids. */
    private fun sent(block: () -> Unit): List<String> {
        val before = hs50.received.size
        block()
        return hs50.received.drop(before).map { it.substring(3) }
    }

    private fun expectSent(message: String) {
        val end = System.currentTimeMillis() + 10_000
        while (hs50.received.none { it.substring(3) == message }) {
            assertTrue("no $message in ${hs50.received}", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun deviceInfoLedSettingsCompatibilityAndSos() {
        val info = ok("GetDeviceInfo")
        assertEquals(listOf(hs50.address, "1.0-1", "1.0", "1.3", "IMG", "ButtonAndTouch"),
            listOf("address", "firmwareVersion", "hardwareVersion", "protocolVersion", "imagerFirmwareVersion", "preferredTriggerMode").map { info.text(it) })

        // the colour as a permanent LED burst (protocol 0.6 on): repeat 0, 1000 ms, 1000 ms, FF8000
        assertEquals(listOf("TriggerLEDBurst003E83E8FF8000"), sent { ok("SetLEDColor", """{"red":255,"green":128,"blue":0}""") })

        ok("SetDeviceSettings", """{"prefersReconnect":false,"preferredTriggerMode":"button","rules":{"chain":{"method":"padStart","args":["13","0"]}}}""")
        expectSent("ChangeTriggerMode01")
        val settings = ok("GetDeviceInfo")
        assertEquals(listOf("false", "Button", "padStart"), listOf(settings.text("prefersReconnect"), settings.text("preferredTriggerMode"),
            settings["rules"]!!.jsonObject["chain"]!!.jsonObject.text("method")))
        ok("SetDecoderBoardSettings", """{"decoderboardSettings":{"00":"01"}}""")
        expectSent("ExecuteSSICommand1407C60400FF0001FE2F")
        assertEquals("01", ok("GetDeviceInfo")["decoderBoardSettings"]!!.jsonObject["decoderboardSettings"]!!.jsonObject.text("00"))

        ok("UpdateKeyboardSettings", """{"keyInsertDelay":5,"keyUpDelay":7}""")
        assertEquals(listOf(5, 0, 7), listOf(KeyboardApi.key_insert_delay, KeyboardApi.barcode_insert_delay, KeyboardApi.key_up_delay))

        assertEquals("[]", ok("CompatibilityIssues")["issues"].toString())
        assertEquals("true", ok("CheckCompatibility", """{"version":"2.0"}""").text("compatible"))
        val mode = ok("BluetoothCompatibility", """{"bluetoothCompatibilityModeActive":false}""")
        assertEquals(listOf("false", "true"), listOf(mode.text("bluetoothCompatibilityModeActive"), mode.text("canChange")))
        // SOS: vibrator, LED and beeper bursts in one request
        assertEquals(listOf("TriggerMultipleBurstE040FA09664080FA0F91F0000040FA0965A000"), sent { ok("TriggerSos") })
    }

    @Test
    fun burstsReachTheDevice() {
        // vibrator (mask 8), LED (4), beeper (2): repeat, duration, pulse duration, intensity or colour; missing values default
        assertEquals(listOf("TriggerMultipleBurstE" + "0100A00A50" + "0212C064FF0000" + "0300A00A3C" + "000"), sent {
            ok("TriggerBursts", """{"ledBurst":{"red":255,"repeat":2,"duration":300,"pulseDuration":100},"vibratorBurst":{"intensity":80},"beeperBurst":{"intensity":60,"repeat":3}}""")
        })
        assertEquals(listOf("TriggerLEDBurst0212C06400FF00"), sent { ok("TriggerLEDBurst", """{"repeat":2,"duration":300,"pulseDuration":100,"green":255}""") })
        assertEquals(listOf("TriggerBeeperBurst030C80643C"), sent { ok("TriggerBeeperBurst", """{"repeat":3,"duration":200,"pulseDuration":100,"intensity":60}""") })
        // a single vibrator burst maps intensity 80 onto 191..255
        assertEquals(listOf("TriggerVibratorBurst040C8064F2"), sent { ok("TriggerVibratorBurst", """{"repeat":4,"duration":200,"pulseDuration":100,"intensity":80}""") })
    }
}
