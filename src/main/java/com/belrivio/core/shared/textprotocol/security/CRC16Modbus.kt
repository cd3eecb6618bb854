package com.belrivio.core.shared.textprotocol.security

import com.belrivio.core.shared.util.toChars
import com.soywiz.kmem.reverseBytes
import com.soywiz.korio.lang.format
import com.soywiz.korio.lang.substr

class CRC16Modbus {

    private val poly16 = 0xA001
    /**
     * Starts at 0xFFFF and stays within 0..0xFFFF after every update.
     */
    private var crc_result = 0xFFFF

    val value: Long
        get() = crc_result.toLong()

    fun reset() {
        crc_result = 0xFFFF
    }

    fun update(b: ByteArray, off: Int, len: Int) {
        // Reads indices off through off+len-1, so both ends must fall inside b.
        for (i in off until len + off) {
            update(b[i].toInt())
        }
    }

    fun update(data: Int) {
        // xor the low byte of data into the crc, keeping the crc's high byte
        crc_result = ((data xor crc_result) or 0xFF00) and (crc_result or 0xFF)
        for (i in 0 until 8) {
            val previous = crc_result
            crc_result = previous shr 1
            if (previous and 0x0001 != 0) {
                crc_result = crc_result xor poly16
            }
        }
    }

    companion object {

        private fun getBelrivioCRCForString(string: String): Long {
            val chrs = string.toChars()
            val crc = CRC16Modbus()
            for (c in chrs) {
                crc.update(c.toInt())
            }
            return crc.value
        }

        /**
         * Returns the uppercase crc in hex for a given string, in a belrivio specified way
         */
        fun getBelrivioCRCForStringAsHex(string: String): String {
            val crcValue = getBelrivioCRCForString(string)
            // Swapping the two bytes prints the low CRC byte first, so a CRC of 0x1234 becomes
            // "3412".
            var result = "%04x".format(crcValue.toInt().toShort().reverseBytes()).uppercase()

            if (result.length > 4) {
                // keep only the last four hex digits
                result = result.substr(result.length - 4)
            }
            return result
        }

        fun getBelrivioCRCAsHex(data: ByteArray): String {
            val crc = CRC16Modbus()
            for (b in data) {
                crc.update(b.toInt())
            }
            val crcValue = crc.value
            var result = "%04x".format(crcValue.toInt().toShort().reverseBytes()).uppercase()

            if (result.length > 4) {
                // keep only the last four hex digits
                result = result.substr(result.length - 4)
            }
            return result
        }
    }
}
