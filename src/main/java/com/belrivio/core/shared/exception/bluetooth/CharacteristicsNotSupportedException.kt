/*
 * Keeps the possibly null characteristic UUID as a property and passes the message through
 * unchanged.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.soywiz.korio.util.UUID

class CharacteristicsNotSupportedException(val characteristic: UUID?, message: String) :
    BluetoothException(message)
