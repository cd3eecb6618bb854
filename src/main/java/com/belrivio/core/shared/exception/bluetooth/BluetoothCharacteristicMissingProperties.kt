/*
 * Bluetooth error for a characteristic lacking required properties; the message gets " Char: " and
 * the characteristic UUID appended.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.soywiz.korio.util.UUID

class BluetoothCharacteristicMissingProperties(val characteristic: UUID,
                                               message: String
                                               ) : BluetoothException("$message Char: " + characteristic)
