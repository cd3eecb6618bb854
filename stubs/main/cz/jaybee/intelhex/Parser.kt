// Replacement for the Intel HEX parser library cz.jaybee.intelhex (Parser): reads Intel HEX text, written from scratch.
package cz.jaybee.intelhex

import java.io.IOException

/**
 * Reads Intel HEX records (`:LLAAAATT<data>CC`) from [text] and hands data records with their absolute
 * address to [dataListener]. Record types: 00 data, 01 end of file, 02 extended segment address (base =
 * value * 16), 04 extended linear address (base = value << 16); 03 and 05 (start address) are skipped.
 */
class Parser(private val text: String) {

    var dataListener: DataListener? = null

    @Throws(IOException::class)
    fun parse() {
        var base = 0L
        for ((index, rawLine) in text.lineSequence().withIndex()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            val lineNumber = index + 1
            if (line[0] != ':' || line.length < 11 || line.length % 2 == 0) {
                throw IOException("Invalid Intel HEX record in line $lineNumber")
            }
            val bytes = ByteArray((line.length - 1) / 2) { i ->
                val hi = Character.digit(line[1 + 2 * i], 16)
                val lo = Character.digit(line[2 + 2 * i], 16)
                if (hi < 0 || lo < 0) throw IOException("Invalid hex digit in line $lineNumber")
                ((hi shl 4) or lo).toByte()
            }
            val length = bytes[0].toInt() and 0xff
            if (bytes.size != length + 5) throw IOException("Wrong record length in line $lineNumber")
            if (bytes.sumOf { it.toInt() and 0xff } and 0xff != 0) throw IOException("Checksum error in line $lineNumber")
            val offset = ((bytes[1].toInt() and 0xff) shl 8) or (bytes[2].toInt() and 0xff)
            val payload = bytes.copyOfRange(4, 4 + length)
            when (bytes[3].toInt() and 0xff) {
                0x00 -> dataListener?.data(base + offset, payload)
                0x01 -> {
                    dataListener?.eof()
                    return
                }
                0x02 -> base = payloadValue(payload, lineNumber) * 16
                0x04 -> base = payloadValue(payload, lineNumber) shl 16
                0x03, 0x05 -> Unit
                else -> throw IOException("Unknown record type in line $lineNumber")
            }
        }
        throw IOException("Intel HEX end-of-file record missing")
    }

    private fun payloadValue(payload: ByteArray, lineNumber: Int): Long {
        if (payload.size != 2) throw IOException("Address record with wrong length in line $lineNumber")
        return (((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)).toLong()
    }
}
