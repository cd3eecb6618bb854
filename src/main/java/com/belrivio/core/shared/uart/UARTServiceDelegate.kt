/*
 * Callbacks for received messages, connection changes and errors; every method has an empty
 * default, so implementers override only what they need.
 */
package com.belrivio.core.shared.uart

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

interface UARTServiceDelegate {
    fun didReceive(message: EncodedMessage) {}
    fun didConnect() {}
    fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {}
    fun onError(throwable: Throwable) {}
}
