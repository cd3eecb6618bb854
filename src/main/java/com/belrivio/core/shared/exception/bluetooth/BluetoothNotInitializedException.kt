/*
 * Bluetooth-not-initialized error with a default message asking for activation and an optional
 * cause.
 */
package com.belrivio.core.shared.exception.bluetooth

class BluetoothNotInitializedException (message: String = "Bluetooth not initialized. Please activate.",
                            throwable: Throwable? = null
) : BluetoothException(message, throwable)
