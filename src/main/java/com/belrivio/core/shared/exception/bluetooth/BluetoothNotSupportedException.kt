/*
 * Bluetooth-not-supported error with a default message and an optional cause.
 */
package com.belrivio.core.shared.exception.bluetooth

class BluetoothNotSupportedException(message: String = "Bluetooth not Supported", cause: Throwable? = null) : BluetoothException(message, cause)
