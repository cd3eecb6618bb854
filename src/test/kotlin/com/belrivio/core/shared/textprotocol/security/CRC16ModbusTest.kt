package com.belrivio.core.shared.textprotocol.security

import org.junit.Assert.assertEquals
import org.junit.Test

class CRC16ModbusTest {
    @Test
    fun matchesCrc16ModbusAndPrintsTheLowByteFirst() {
        // CRC-16/MODBUS check value: "123456789" -> 0x4B37
        val crc = CRC16Modbus()
        val check = "123456789".toByteArray()
        crc.update(check, 0, check.size)
        assertEquals(0x4B37L, crc.value)
        assertEquals("374B", CRC16Modbus.getBelrivioCRCAsHex(check))
        assertEquals("374B", CRC16Modbus.getBelrivioCRCForStringAsHex("123456789"))
        // CRC 0x599C: the swapped 0x9C59 is negative as a Short and still prints as four digits
        assertEquals("9C59", CRC16Modbus.getBelrivioCRCForStringAsHex("?01GetVersions"))
        // bytes above 0x7F (negative as Byte) count as their unsigned value: CRC 0x3F1A
        assertEquals("1A3F", CRC16Modbus.getBelrivioCRCAsHex(byteArrayOf(0x80.toByte(), 0xFF.toByte(), 0x06, 0xE4.toByte())))
        crc.reset()
        crc.update(byteArrayOf(0, 0x31, 0x32, 0), 1, 2)
        assertEquals(CRC16Modbus().apply { update(0x31); update(0x32) }.value, crc.value)
    }
}
