/*
 * Applies one scan result to a map of results keyed by device address; a lost device is removed
 * and all jobs are told about it.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class CheckScanResultSuspendLambda(private val cache: ScannerWithScanJobsAndCache, private val result: ScanResultInfo) {
    /**
     * Any type other than LOST stores or replaces the entry for that address, and put returns the
     * previous value or null.
     */
    suspend operator fun invoke(results: HashMap<DeviceAddress, BELRIVIODeviceScannerListener.SearchScanResult>) = if (result.type != ScanResultInfo.ScanResultInfoOperation.LOST)
        results.put(result.scanResult.address, result.scanResult)
    else {
        results -= result.scanResult.address
        // Runs only after the removal, so the map no longer holds the device.
        cache.informJobs { onDeviceLost(result.scanResult) }
    }
}
