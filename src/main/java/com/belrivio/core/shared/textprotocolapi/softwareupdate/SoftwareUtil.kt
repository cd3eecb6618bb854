package com.belrivio.core.shared.textprotocolapi.softwareupdate

import kotlin.math.min

object SoftwareUtil {
    /**
     * Splits the string into consecutive chunks of at most [size] characters.
     */
    fun splitStringIntoChunks(string: String, size: Int): List<String> {
        // Ceiling division, e.g. length 10, size 4 gives 3 chunks of 4, 4, 2. Empty string gives
        // an empty list.
        val parts = ArrayList<String>((string.length + size - 1) / size)
        var offset = 0

        while (offset < string.length) {
            parts.add(string.substring(offset, min(string.length, offset + size)))
            offset += size
        }

        return parts
    }
}
