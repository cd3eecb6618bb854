package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

/**
 * Forwards exactly like ConnectAsyncDeviceFoundForwarder; a null delegate drops each scan result.
 */
internal class ConnectAsyncSecondDeviceFoundForwarder(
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
