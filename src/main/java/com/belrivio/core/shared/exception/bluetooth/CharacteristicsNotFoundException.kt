/*
 * Bluetooth error for a characteristic that was not found; the message is passed through
 * unchanged.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.soywiz.korio.util.UUID

class CharacteristicsNotFoundException(characteristicUUID: UUID, message: String) :
    BluetoothException(message)
