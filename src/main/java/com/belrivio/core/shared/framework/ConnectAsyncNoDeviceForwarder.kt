package com.belrivio.core.shared.framework

/**
 * Adapts a nullable ScanningDidNotFindAnyDeviceDelegate to a function type; a null delegate drops
 * the notification.
 */
internal class ConnectAsyncNoDeviceForwarder(
    private val scanningDoesNotFindAnyDeviceCallback: INIMMSTAConnectionManager.ScanningDidNotFindAnyDeviceDelegate?
) : (Boolean) -> Unit {
    /**
     * Handles the callback, when scanning does not find any devices.
     *
     * @param foundDevice whether or not a specific device was found.
     */
    override fun invoke(foundDevice: Boolean) {
        scanningDoesNotFindAnyDeviceCallback?.scanningDidNotFindAnyDevice(foundDevice)
    }
}
