/*
 * Normalizes a Bluetooth MAC address string to uppercase, colon-separated form and may strip a
 * two-character device type prefix. Anything that still is not a MAC address is rejected at
 * construction.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.exception.InvalidArgumentException
import com.soywiz.korio.lang.splitInChunks
import com.soywiz.korio.lang.substr

data class BluetoothDeviceMacAddress(private var _address: String) : DeviceAddress() {
    val address: String
        get() = _address.uppercase()
    /**
     * Declared before the init block, so the default "01" is assigned first and the init block can
     * overwrite it for prefixed input.
     */
    private var deviceTypeString = "01"
    /**
     * The type prefix followed by the bare hex, e.g. "01A1B2C3D4E5F6" for an unprefixed address.
     */
    override val belrivioBlueVersion: String
        get() = deviceTypeString + address.replace(":", "").replace("-", "")

    /**
     * Equality and hashCode both use belrivioBlueVersion, so letter case and colons never
     * distinguish addresses, but the type prefix does.
     */
    override fun equals(other: Any?): Boolean {
        return belrivioBlueVersion == (other as? BluetoothDeviceMacAddress)?.belrivioBlueVersion
    }

    override fun toString(): String =
        address

    override fun hashCode(): Int =
        belrivioBlueVersion.hashCode()

    init {
        if (!address.matches(Regex(MAC_REGEX))) {
            // Bare hex is grouped in pairs, e.g. "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6", and a
            // 14-character input gains a leading pair.
            _address = address.splitInChunks(2).joinToString(separator = ":")
        }
        // E.g. "02:A1:B2:C3:D4:E5:F6" gives the type "02" and the address "A1:B2:C3:D4:E5:F6".
        if (_address.matches(Regex(NIMBLUE_MAC_REGEX))) {
            this.deviceTypeString = _address.substring(IntRange(0, 1))
            _address = _address.substr(3)
        }

        if (!address.matches(Regex(MAC_REGEX))) {
            throw InvalidArgumentException("Mac Address is not valid")
        }
    }

    companion object {
        const val MAC_REGEX = "^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})\$"
        const val NIMBLUE_MAC_REGEX = "^[0-9A-F]{2}:([0-9A-F]{2}[:-]){5}([0-9A-F]{2})\$"
    }
}
