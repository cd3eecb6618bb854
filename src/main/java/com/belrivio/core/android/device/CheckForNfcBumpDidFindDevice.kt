/*
 * Forwards each search scan result it is given to the activity's didFindDevice, so it can serve as
 * a scan callback.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class CheckForNfcBumpDidFindDevice(private val activity: DeviceConnectActivity) : (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
    override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
        activity.didFindDevice(scanResult)
    }
}
