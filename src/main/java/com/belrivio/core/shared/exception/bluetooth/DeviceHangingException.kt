/*
 * Connect-failure subtype for a device that stopped responding, built with fixed text and no
 * arguments.
 */
package com.belrivio.core.shared.exception.bluetooth

class DeviceHangingException: BluetoothConnectException("Device stopped communicating.")
