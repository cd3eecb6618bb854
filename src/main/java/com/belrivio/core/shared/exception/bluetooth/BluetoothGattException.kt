/*
 * Bluetooth error carrying a GATT status code and an optional characteristic UUID, which are
 * appended to the message each time it is read.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.soywiz.korio.util.UUID

class BluetoothGattException(val gattStatusCode: Int,
                             val characteristic: UUID?,
                             message: String
                            ) : BluetoothException(message) {
    /**
     * The message is rebuilt on every read. With code 5 and no characteristic, "Write failed"
     * becomes "Write failed Code: 5"; a characteristic adds " Characteristic: " and its UUID.
     */
    override val message: String?
        get() = if (characteristic != null) {
            super.message + " Code: " + gattStatusCode + " Characteristic: " + characteristic.toString()
        } else {
            super.message + " Code: " + gattStatusCode
        }
}
