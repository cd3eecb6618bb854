/*
 * Binds one scan result to a function that reports it to any scan job it is invoked with.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class DeviceScannedNotifier(
    private val device: BELRIVIODeviceScannerListener.SearchScanResult
) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        job.onDeviceScanned(device)
    }
}
