/*
 * Describes a Bluetooth UART connection to one device. It exposes the connection state, packet
 * limits and the message terminator, and reports events through the assignable delegate. Its tasks
 * send messages, enable notifications, change the terminator, fetch the module version and close
 * the connection.
 */
package com.belrivio.core.shared.uart

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.util.Version

interface UARTServiceInterface {
    val deviceAddress: DeviceAddress
    val protocolLog: String
    val maxPacketSize: Int
    val connected: Boolean
    val connectionService: Any
    var delegate: UARTServiceDelegate?
    var communicationModuleVersion: Version?
    val maxNumberOfRequestsWithoutAck: Int
    val terminator: Byte
    val allowChangeTerminator: Boolean

    /**
     * Separate from the communicationModuleVersion property: this returns the version as a String
     * task, with null when the module version is unknown.
     */
    fun communicationModuleVersion(): Task<String?>
    /**
     * The reason is optional and defaults to null.
     */
    fun closeConnection(reason: BluetoothDisconnectedException.Reason? = null): Task<Unit>

    fun enableNotifications(): Task<Unit>

    /**
     * By default a message is sent at normal priority and without a cancellation token.
     */
    fun send(
        message: EncodedMessage,
        highPriority: Boolean = false,
        cancellationToken: CancellationToken? = null
    ): Task<Unit>

    fun changeTerminator(newTerminator: Byte): Task<*>
}
