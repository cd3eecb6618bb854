/*
 * Scanner listener that turns scan callbacks into device-list updates and fails a deferred when
 * scanning goes wrong. Addresses are tracked in the knownDevices set passed in, so a device's
 * first sighting is reported as ADD, repeat sightings as UPDATE, and a loss as REMOVE. The
 * deferred is completed exceptionally on a scan failure or on any stop except one by the user;
 * this class never completes it normally.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScanner.ScanJob
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.ScanStopReason
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateAction
import kotlinx.coroutines.CompletableDeferred

class INIMMSTAConnectionManagerSearchForBELRIVIODevicesScanDelegate internal constructor(
    private val knownDevices: HashSet<Any>,
    private val deviceUpdate: (SearchScanResult, DeviceListUpdateAction) -> Unit,
    private val deferred: CompletableDeferred<*>
) : BELRIVIODeviceScannerListener {

    override fun onScanningDoesNotFindAnyDevice(scanJob: ScanJob, foundDevice: Boolean) {
        super.onScanningDoesNotFindAnyDevice(scanJob, foundDevice)
    }

    override fun onDeviceScanned(scanJob: ScanJob, scanRecord: SearchScanResult) {
        deviceUpdate(
            scanRecord,
            if (knownDevices.contains(scanRecord.address)) {
                DeviceListUpdateAction.UPDATE
            } else {
                knownDevices.add(scanRecord.address)
                DeviceListUpdateAction.ADD
            }
        )
    }

    override fun onScanFailed(scanJob: ScanJob, error: Throwable) {
        deferred.completeExceptionally(error)
    }

    override fun onDeviceLost(scanJob: ScanJob, scanRecord: SearchScanResult) {
        super.onDeviceLost(scanJob, scanRecord)
        // Dropping the address means that if the same device is seen again, it is reported as ADD
        // rather than UPDATE.
        knownDevices.remove(scanRecord.address)
        deviceUpdate(scanRecord, DeviceListUpdateAction.REMOVE)
    }

    override fun onStopScanning(scanJob: ScanJob, reason: ScanStopReason) {
        super.onStopScanning(scanJob, reason)
        // A stop by the user is not treated as an error, so the deferred is left as it is.
        if (reason != ScanStopReason.StoppedByUser) {
            deferred.completeExceptionally(reason.exception)
        }
    }
}
