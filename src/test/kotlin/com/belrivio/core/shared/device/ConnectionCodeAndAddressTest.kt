package com.belrivio.core.shared.device

import com.belrivio.core.shared.exception.InvalidArgumentException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionCodeAndAddressTest {
    @Test
    fun connectionCodeIsFiveCharactersBehindTheConnectPrefix() {
        assertEquals("XXConnectHSD50XX:AB12C", HS50ConnectionCode("AB12C").barcodeText)
        listOf("", "ABCD", "ABCDEF").forEach { bad ->
            assertThrows(bad, com.soywiz.korio.lang.InvalidArgumentException::class.java) { HS50ConnectionCode(bad) }
        }
        val random = HS50ConnectionCode.random()
        assertTrue(random.code, random.code.matches(Regex("[0-9A-Z]{5}")))
        assertEquals("XXConnectHSD50XX:${random.code}", random.barcodeText)
    }

    @Test
    fun macAddressAcceptsItsFormsAndRejectsOthers() {
        val colon = BluetoothDeviceMacAddress("aa:bb:cc:dd:ee:ff")
        assertEquals("AA:BB:CC:DD:EE:FF", colon.address)
        assertEquals("01AABBCCDDEEFF", colon.belrivioBlueVersion)
        assertEquals(colon, BluetoothDeviceMacAddress("AABBCCDDEEFF"))
        assertEquals(colon, BluetoothDeviceMacAddress("01aabbccddeeff"))
        assertEquals(colon, BluetoothDeviceMacAddress("AA-BB-CC-DD-EE-FF"))
        assertEquals("AA-BB-CC-DD-EE-FF", BluetoothDeviceMacAddress("AA-BB-CC-DD-EE-FF").address)
        val typed = BluetoothDeviceMacAddress("02AABBCCDDEEFF")
        assertEquals("AA:BB:CC:DD:EE:FF", typed.address)
        assertEquals("02AABBCCDDEEFF", typed.belrivioBlueVersion)
        assertNotEquals(colon, typed)
        listOf("AA:BB:CC:DD:EE", "GG:BB:CC:DD:EE:FF", "AABBCCDDEEF", "AA:BB:CC:DD:EE:FF:00:11").forEach { bad ->
            assertThrows(bad, InvalidArgumentException::class.java) { BluetoothDeviceMacAddress(bad) }
        }
    }
}
