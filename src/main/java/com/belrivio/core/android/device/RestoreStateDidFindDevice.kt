/*
 * Found-device callback passed to connectAsync by RestoreStateConnectFunc; each scan result goes
 * unchanged to the activity's didFindDevice.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class RestoreStateDidFindDevice(private val activity: DeviceConnectActivity) :
    (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
    override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
        return activity.didFindDevice(
            scanResult
        )
    }
}
