/*
 * Function object that forwards each found-device scan result, unchanged, to the activity's
 * didFindDevice.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class RefreshConnectionCodeDidFindDevice(private val activity: DeviceConnectActivity) :
    (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
    override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
        return activity.didFindDevice(
            scanResult
        )
    }
}
