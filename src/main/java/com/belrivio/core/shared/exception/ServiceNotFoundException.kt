/*
 * Reports a missing Bluetooth service, keeping its UUID and building the default message from that
 * UUID.
 */
package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.soywiz.korio.util.UUID

class ServiceNotFoundException(
    val uuid: UUID,
    message: String = "Service not found with id $uuid"
) : BluetoothException(message)
