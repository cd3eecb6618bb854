/*
 * Holds a five-character connection code and derives its barcode text by putting CONNECT_PREFIX
 * before the code; random() builds a code from a generated string.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.util.GenerateRandomString
import com.soywiz.korio.lang.InvalidArgumentException

data class HS50ConnectionCode(val code: String) : ConnectionCode() {
    val barcodeText: String

    private fun validate() {
        if (code.length != 5) {
            throw InvalidArgumentException("Excepted 5 characters, but got ${code.length}")
        }
    }

    override fun toString() = code

    init {
        // Validation runs first, so a wrong-length code throws before barcodeText is set.
        validate()
        this.barcodeText = CONNECT_PREFIX + code
    }

    companion object {
        const val CONNECT_PREFIX = "XXConnectHSD50XX:"

        fun random(): HS50ConnectionCode = HS50ConnectionCode(GenerateRandomString.randomString(5))
    }
}
