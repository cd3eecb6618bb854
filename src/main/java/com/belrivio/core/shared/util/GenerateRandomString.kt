package com.belrivio.core.shared.util

import java.security.SecureRandom

/**
 * Example for a Generator utility class.
 * [randomString] generates a random String with a given length and
 * returns its value.
 *
 * The String consists of alphanumerical characters.
 */
object GenerateRandomString {
    val DATA: String = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val random = SecureRandom()

    fun randomString(len: Int): String {
        val randomString = StringBuilder(len)
        (0 until len).forEach {
            // Each character is drawn independently from the 36 in DATA. A len of 0 yields an
            // empty string.
            randomString.append(DATA[random.nextInt(DATA.length)])
        }
        return randomString.toString()
    }
}
