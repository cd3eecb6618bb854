/*
 * Models a version string such as "v1.2.3-45" and orders versions by their numeric parts. A
 * leading v or V is dropped. The parsing properties build on versionIntPart, and compareTo and
 * hashCode split the text the same way, so versions that compare equal also hash alike. The
 * companion serializes a version as its plain string.
 */
package com.belrivio.core.shared.util

import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.max

@Serializable(with = Version.Companion::class)
open class Version(version: String, isStringVersion: Boolean = false): Comparable<Version> {
    val version: String

    /**
     * Everything before the last '-', so "1.2.3-45" gives "1.2.3"; with no '-' the whole cleaned
     * string is returned.
     */
    val versionPart: String get() {
        val versionString = versionIntPart
        return if (versionString.lastIndexOf('-') != -1) {
            versionString.substring(0, versionString.lastIndexOf('-'))
        }
        else {
            versionString
        }
    }

    // Non-numeric characters become '-', runs of '-' collapse and trailing '-' are cut off
    val versionIntPart: String get() {
        val versionString = version
            .replace(Regex("[^0-9\\-._]"), "-")
            .replace(Regex("-+"), "-")

        // Scans back to the last character that isn't '-', so "1.2-beta" becomes "1.2-" and is cut
        // to "1.2".
        for (i in versionString.lastIndex downTo 0) {
            if (versionString[i] != '-') {
                return versionString.substring(0, i+1)
            }
        }

        return ""
    }

    val versionPartVersion: Version get() {
        return Version(versionPart)
    }

    /**
     * The digits after the last '-', so "1.2.3-45" gives 45; without a '-' the build number is 0.
     */
    val buildNumber: Int get() {
        val versionString = versionIntPart

        return if (versionString.lastIndexOf('-') != -1) {
            versionString.substring(versionString.lastIndexOf('-')+1).toInt()
        }
        else {
            0
        }
    }

    fun get(): String {
        return version
    }

    init {
        // Unless isStringVersion is set, the text must be an optional v followed by digit groups
        // joined by '.' or '-'; "v1.2-3" passes and "1.2a" throws.
        if (!isStringVersion && !"[Vv]?[0-9]+(([.\\-])[0-9]+)*".toRegex().matches(version)) {
            throw IllegalArgumentException("Invalid version format $version")
        }

        this.version = if (version.firstOrNull()?.lowercaseChar() == 'v') {
            version.substring(1)
        }
        else {
            version
        }
    }

    override fun compareTo(other: Version): Int {
        // Leading empty parts, left by a leading separator, are dropped before indexing.
        val parts = Regex("[.\\-]").split(versionIntPart).dropWhile { it.isEmpty() }
        val otherParts = Regex("[.\\-]").split(other.versionIntPart).dropWhile { it.isEmpty() }

        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0" and "1.10" is greater
        // than "1.9".
        for (i in 0..max(parts.lastIndex, otherParts.lastIndex)) {
            val part = if (i <= parts.lastIndex) parts[i].toIntOrNull() ?: 0 else 0
            val otherPart = if (i <= otherParts.lastIndex) otherParts[i].toIntOrNull() ?: 0 else 0

            if (part < otherPart) {
                return -1
            }
            else if (part > otherPart) {
                return 1
            }
        }

        return 0
    }

    override fun toString(): String {
        return version
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        else if (other == null) {
            return false
        }
        else if (this::class != other::class) {
            return false
        }

        return (this.compareTo(other as Version) == 0)
    }

    override fun hashCode(): Int {
        // Trailing zero parts are dropped so that "1.2" and "1.2.0", which compare equal, also
        // share a hash.
        return Regex("[.\\-]").split(versionIntPart).dropWhile { it.isEmpty() }
            .map { it.toIntOrNull() ?: 0 }.dropLastWhile { it == 0 }.hashCode()
    }

    @Keep
    companion object : KSerializer<Version> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Version", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Version) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): Version {
            // Passes isStringVersion as true, so decoded strings skip the format check.
            return Version(decoder.decodeString(), true)
        }
    }
}
