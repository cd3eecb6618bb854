/*
 * Error for disabled location services, with a default message asking for activation and an
 * optional cause.
 */
package com.belrivio.core.shared.exception.bluetooth

class LocationServicesNotEnabledException (message: String = "Location Services not enabled. Please activate.",
                                           throwable: Throwable? = null
) : BluetoothException(message, throwable)
