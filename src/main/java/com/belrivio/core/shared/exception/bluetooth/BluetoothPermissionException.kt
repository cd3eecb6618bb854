/*
 * Missing-permission Bluetooth error with a default message asking for permissions and an optional
 * cause.
 */
package com.belrivio.core.shared.exception.bluetooth

class BluetoothPermissionException(message: String = "Missing bluetooth permissions. Please allow permissions.",
                                   throwable: Throwable? = null
) : BluetoothException(message, throwable)
