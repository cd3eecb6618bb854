/*
 * Groups the Bluetooth UUIDs of one UART service; the debug and terminator UUIDs are optional.
 */
package com.belrivio.core.shared.uart

import com.soywiz.korio.util.UUID

class UARTBTServiceDefinition(
    val serviceUUID: UUID,
    val modemInUUID: UUID,
    val modemOutUUID: UUID,
    val readUUID: UUID,
    val writeUUID: UUID,
    val versionUUID: UUID,
    val debugUUID: UUID? = null,
    val terminatorUUID: UUID? = null
)
