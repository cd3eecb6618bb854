package com.belrivio.core.shared.textprotocol.event

import com.belrivio.barcode.Barcode
import com.belrivio.barcode.BarcodeType
import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.message.CRPMessageParser
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Events as the HS50 sends them: "+<id><EventName><payload>". */
class EventParserTest {
    @Test
    fun eventsAreParsedByNameWithTheirPayload() {
        val scan = EventParser.parseEventToObject(this, EncodedMessage("+05ScanEvent000BABCDEFGHIJK")) as ScanEvent
        assertEquals(5, scan.eventId)
        assertEquals(Barcode("ABCDEFGHIJK"), scan.barcode)
        val short = EventParser.parseEventToObject(this, EncodedMessage("+1FScan0003XYZ")) as ScanEvent
        assertEquals(31, short.eventId)
        assertEquals(Barcode("XYZ"), short.barcode)
        assertThrows(TextProtocolException::class.java) { EventParser.parseEventToObject(this, EncodedMessage("+05ScanEvent0005AB")) }
        val received = CRPMessageParser.parseMessage(EncodedMessage("+0AScanEvent0002".toByteArray() + byteArrayOf(0x80.toByte(), 0xE4.toByte())))!!
        assertTrue(received.isEvent)
        assertEquals(10, received.messageId!!.id)
        assertEquals(Barcode("\u20ACä"), (EventParser.parseEventToObject(this, received.byteMessageWithoutHeader) as ScanEvent).barcode)

        val touch = EventParser.parseEventToObject(this, EncodedMessage("+07TouchEvent01F40064")) as TouchEvent
        assertEquals(500.0, touch.x, 0.0)
        touch.screenInfo = ScreenInfo(1.54, 1.54, 200.0, 200.0, 1001, 1001)
        assertEquals(100.0, touch.x, 1e-9)
        assertEquals(20.0, touch.y, 1e-9)

        val button = EventParser.parseEventToObject(this, EncodedMessage("+08ButtonEventok")) as ButtonEvent
        assertEquals("ok", button.eventPayloadString)
        assertThrows(MessageFormatException::class.java) { EventParser.parseEventToObject(this, EncodedMessage("+09NoSuchEvent")) }
    }

    @Test
    fun extendedScanPackagesAreJoinedOnceAllHaveArrived() {
        val first = EventParser.parseEventToObject(this, EncodedMessage("+11ExtendedScanEvent2A0002000B03ABC")) as ExtendedScanEvent
        assertTrue(first.shouldStopPropagation)
        assertEquals("", first.barcode.barcode)
        val second = EventParser.parseEventToObject(this, EncodedMessage("+12ExtendedScanEvent2A0002000102DE")) as ExtendedScanEvent
        assertEquals(1, second.packageNumber)
        assertFalse(second.shouldStopPropagation)
        assertEquals("ABCDE", second.barcode.barcode)
        assertEquals(BarcodeType.EAN13, second.barcode.type)
        assertThrows(TextProtocolException::class.java) {
            EventParser.parseEventToObject(this, EncodedMessage("+13ExtendedScanEvent2B0001000B05ABC"))
        }
    }
}
