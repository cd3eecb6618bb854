package com.belrivio.core.shared.textprotocol

import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.exception.ResponseInvalidException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.message.CRPMessageParser
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest
import com.belrivio.core.shared.textprotocol.protocol.FSTPProtocolRequest
import com.belrivio.core.shared.textprotocol.request.AckRequest
import com.belrivio.core.shared.textprotocol.request.BeeperRequest
import com.belrivio.core.shared.textprotocol.request.LEDBurstRequest
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.request.ScreenInfoRequest
import com.belrivio.core.shared.textprotocol.request.VersionsRequest
import com.belrivio.core.shared.textprotocol.response.BatteryResponse
import com.belrivio.core.shared.textprotocol.response.ResponseParser
import com.belrivio.core.shared.textprotocol.security.CRC16Modbus
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Requests as sent and replies as the HS50 sends them (plain CRP and FSTP framing). */
@RunWith(RobolectricTestRunner::class)
class TextProtocolMessagesTest {
    private fun <T> crp(request: Request<T>, id: Int) =
        CRPProtocolRequest(request, request.action, request.payload, Version("0.11")).apply { this.id = MessageID(id, 256, 32) }

    private fun <T> reply(request: Request<T>, message: String) =
        ResponseParser().parseResponse(crp(request, 1), EncodedMessage(message)).responseObject

    @Test
    fun requestsAreEncodedAndQueuedByPriorityThenOrder() {
        assertEquals("?1AGetVersions", crp(VersionsRequest(), 0x1A).toEncodedMessage().toString())
        assertEquals("?03AllowShutdownOnDC0", crp(AckRequest("AllowShutdownOnDC", EncodedMessage("0")), 3).toEncodedMessage().toString())
        assertEquals("?02TriggerLEDBurst049C49C3007D9E", crp(LEDBurstRequest(4, 2500, 2499, Color.LED_COLOR_AFTER_CONNECT), 2).toEncodedMessage().toString())
        assertEquals("?04TriggerLEDBurst0001400A0090BD", crp(LEDBurstRequest(0, 20, 10, "#0090bd"), 4).toEncodedMessage().toString())
        assertEquals("?05TriggerBeeperBurst0101400A32", crp(BeeperRequest(), 5).toEncodedMessage().toString())
        assertThrows(TextProtocolException::class.java) { LEDBurstRequest(11, 2500, 2499, Color.RED) }
        assertThrows(InvalidArgumentException::class.java) { LEDBurstRequest(hex = "#0090b") }

        val fstp = FSTPProtocolRequest(VersionsRequest(), "GetVersions", EncodedMessage.EMPTY, Version("0.11"), "0A0B0C0D", "112233445566")
            .apply { id = MessageID(1, 256, 32) }.toEncodedMessage()
        val header = "[()]0A0B0C0D1122334455660E?01GetVersions"
        assertEquals(header + CRC16Modbus.getBelrivioCRCAsHex(EncodedMessage(header).byteArray), fstp.toString())
        val parsed = CRPMessageParser.parseClientMessage(fstp, true)!!
        assertTrue(parsed.checkSumOk)
        assertEquals("?01GetVersions", parsed.messageWithoutHeader)
        assertThrows(TextProtocolException::class.java) {
            FSTPProtocolRequest(VersionsRequest(), "GetVersions", EncodedMessage.EMPTY, Version("0.11"), "0A0B0C", "112233445566")
        }

        val queued = listOf(crp(VersionsRequest(), 1).apply { fifoIndex = 1 },
            crp(VersionsRequest(), 2).apply { fifoIndex = 2; priority = 5 },
            crp(VersionsRequest(), 3).apply { fifoIndex = 3 })
        assertEquals(listOf(2, 1, 3), queued.sortedDescending().map { it.id!!.id })
        // ids wrap at 256: 250 was sent before 3
        assertTrue(MessageID(250, 256, 32) < MessageID(3, 256, 32))
        assertTrue(MessageID(3, 256, 32) < MessageID(20, 256, 32))
        assertEquals("04", MessageID(260, 256, 32).toFSTPProtocol())
    }

    @Test
    fun repliesAreParsedIntoTheirObjects() {
        val versions = reply(VersionsRequest(), "!01GetVersions051.4-7031.1032.0040.11031.0031.206PAAF12")
        assertEquals(listOf("1.4-7", "1.1", "2.0", "0.11", "1.0", "1.2", "PAAF12"), listOf(versions.firmwareVersion,
            versions.hardwareVersion, versions.loaderVersion, versions.protocolVersion, versions.bleFwVersion,
            versions.bleAppVersion, versions.imagerVersion).map { it.toString() })
        assertNull(versions.touchControllerVersion)
        assertTrue(versions.wasValidResponse)
        assertFalse(reply(VersionsRequest(), "!01GetVersions051.4-7").wasValidResponse)

        val screen = reply(ScreenInfoRequest(), "!01GetScreenInfo041.54041.54C8C8")
        assertEquals(1.54, screen.widthInInch, 0.0)
        assertEquals(200.0, screen.widthPx, 0.0)
        assertEquals(199, screen.maxTouchPointY)
        assertThrows(MessageFormatException::class.java) { reply(ScreenInfoRequest(), "!01GetScreenInfo041.54041.54C8") }

        AndroidPlatform.init(RuntimeEnvironment.getApplication())
        val battery = Request("GetBatteryLevel", EncodedMessage.EMPTY, BatteryResponse.Factory)
        val full = reply(battery, "!01GetBatteryLevel640FA0000100C8012C00640190FFFF01F40064")
        assertEquals(listOf(100, 4000, 1, 200, 300, 100, 400, 65535, 500, 100), listOf(full.batteryLevel, full.voltage,
            full.flags, full.nominalAvailableCap, full.fullAvailableCap, full.remainingCap, full.fullCap,
            full.averageCurrent, full.maxCurrent, full.averagePower))
        val levelOnly = reply(battery, "!01GetBatteryLevel320FA0")
        assertEquals(50, levelOnly.batteryLevel)
        assertNull(levelOnly.voltage)

        val ack = AckRequest("AllowShutdownOnDC", EncodedMessage("0"))
        reply(ack, "!01AllowShutdownOnDC\u0006")
        reply(ack, "!1A:AllowShutdownOnDC:\u0006\r")
        assertThrows(ResponseInvalidException::class.java) { reply(ack, "!01AllowShutdownOnDCX") }
        assertThrows(MessageFormatException::class.java) { reply(ack, "!01GetVersions\u0006") }
    }
}
