package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

/**
 * Adapts a nullable DeviceFoundDelegate to a function type; with a null delegate every scan result
 * is dropped.
 */
internal class ConnectAsyncDeviceFoundForwarder(
    private val deviceFound: INIMMSTAConnectionManager.DeviceFoundDelegate?
) : (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
    /**
     * Forwards the scan result to [deviceFound].
     *
     * @param it the scan result.
     */
    override fun invoke(it: BELRIVIODeviceScannerListener.SearchScanResult) {
        deviceFound?.deviceFound(it)
    }
}
