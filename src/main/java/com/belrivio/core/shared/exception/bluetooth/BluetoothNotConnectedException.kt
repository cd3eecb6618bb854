/*
 * Starts with "Bluetooth not connected." and appends any extra message after a space; with null it
 * adds nothing.
 */
package com.belrivio.core.shared.exception.bluetooth

class BluetoothNotConnectedException(message: String? = null, cause: Throwable? = null) : BluetoothException("Bluetooth not connected." + (message?.let { " $it" } ?: ""), cause)
