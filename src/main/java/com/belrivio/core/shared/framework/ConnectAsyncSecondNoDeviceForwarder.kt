package com.belrivio.core.shared.framework

/**
 * Forwards exactly like ConnectAsyncNoDeviceForwarder; the flag passes through unchanged, and a
 * null delegate drops it.
 */
internal class ConnectAsyncSecondNoDeviceForwarder(
    private val scanningDoesNotFindAnyDeviceCallback: INIMMSTAConnectionManager.ScanningDidNotFindAnyDeviceDelegate?
) : (Boolean) -> Unit {
    /**
     * Handles the callback, when scanning does not find any devices.
     *
     * @param foundDevice whether the device we were looking for was found.
     */
    override fun invoke(foundDevice: Boolean) {
        scanningDoesNotFindAnyDeviceCallback?.scanningDidNotFindAnyDevice(foundDevice)
    }
}
