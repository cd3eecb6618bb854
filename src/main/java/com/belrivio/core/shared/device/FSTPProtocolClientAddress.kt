/*
 * Wraps a client address string and rejects any length other than 12; only the length is checked,
 * not the characters.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.exception.TextProtocolException

data class FSTPProtocolClientAddress(val address: String) : DeviceAddress() {
    init {
        if (address.length != 12) throw TextProtocolException("Wrong length for FSTPProtocolClientAddress. Must be 12 hex chars.")
    }

    override fun toString(): String = this.address
}
