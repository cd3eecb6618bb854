/*
 * Wraps a scanner address string and rejects any length other than 8; only the length is checked,
 * not the characters.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.exception.TextProtocolException

data class FSTPProtocolScannerAddress(val address: String) : DeviceAddress() {
    init {
        if (address.length != 8) throw TextProtocolException("Wrong length for FSTPProtocolScannerAddress. Must be 8 hex chars.")
    }

    override fun toString(): String = this.address
}
