/*
 * Error for a scan that found no devices, with a default message suggesting Bluetooth be toggled
 * and an optional cause.
 */
package com.belrivio.core.shared.exception.bluetooth

class ScanningDoesNotFindAnyDeviceException (message: String = "Did not find any Bluetooth Devices. Try to disable and enable bluetooth again.",
                                             throwable: Throwable? = null
) : BluetoothException(message, throwable)
