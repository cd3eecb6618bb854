/*
 * Listens to a device scan and turns the first matching result into a connected device, delivered
 * through deferred. A match stops the scan, cancels the scan cancellation task and reports the
 * record. It then starts a connection with retries, whose result completes deferred through
 * ConnectAsyncScanConnectedHandler. Scan failures, stops with any other reason than StoppedByUser,
 * and a task cancelled before the match all fail deferred instead.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.promise.Task

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Unit

import kotlinx.coroutines.CompletableDeferred

class ConnectAsyncScanListener internal constructor(
    private val manager: INIMMSTAConnectionManager,
    private val address: DeviceAddress?,
    private val task: Task<*>,
    internal val deferred: CompletableDeferred<BELRIVIODevice>,
    private val scanCancellationTask: Task<*>?,
    private val deviceFound: ((BELRIVIODeviceScannerListener.SearchScanResult) -> Unit)?,
    private val scanningDoesNotFindAnyDeviceCallback: ((Boolean) -> Unit)?
) : BELRIVIODeviceScannerListener {
    // The scanner can hand the job the same result twice before the job stops (the cached list
    // and the receive loop); only the first match is acted on.
    private val matched = AtomicBoolean()

    override fun onDeviceLost(
        scanJob: BELRIVIODeviceScanner.ScanJob,
        scanRecord: BELRIVIODeviceScannerListener.SearchScanResult
    ) {
        super.onDeviceLost(scanJob, scanRecord)
    }

    override fun onDeviceScanned(
        scanJob: BELRIVIODeviceScanner.ScanJob,
        scanRecord: BELRIVIODeviceScannerListener.SearchScanResult
    ) {
        // With a null address, the first scanned device of any address is taken. compareAndSet
        // lets only one call through, even when results arrive concurrently.
        if ((address == null || scanRecord.address == address) && matched.compareAndSet(false, true)) {
            scanJob.stop()

            // This is checked after the scan is stopped, so a cancelled task ends scanning without
            // connecting.
            if (task.cancelled) {
                deferred.completeExceptionally(CancellationException("Cancelled"))
                return
            }

            scanCancellationTask?.cancel()

            val device = scanRecord.createDevice()
            deviceFound?.invoke(scanRecord)
            // The task's cancellation token is passed on, so cancelling the task also reaches the
            // connection attempt.
            manager.createConnectionWithRetriesAsync(device, task.cancellationToken)
                .onComplete(ConnectAsyncScanConnectedHandler(this, device))
        }
    }

    override fun onScanFailed(scanJob: BELRIVIODeviceScanner.ScanJob, error: Throwable) {
        deferred.completeExceptionally(error)
    }

    override fun onScanningDoesNotFindAnyDevice(scanJob: BELRIVIODeviceScanner.ScanJob, foundDevice: Boolean) {
        super.onScanningDoesNotFindAnyDevice(scanJob, foundDevice)
        scanningDoesNotFindAnyDeviceCallback?.invoke(foundDevice)
    }

    override fun onStopScanning(
        scanJob: BELRIVIODeviceScanner.ScanJob,
        reason: BELRIVIODeviceScannerListener.ScanStopReason
    ) {
        super.onStopScanning(scanJob, reason)
        // This runs on every stop, whatever the reason.
        scanCancellationTask?.cancel()
        // StoppedByUser leaves deferred to the connection result. Any other reason fails it with
        // that reason's exception, which has no effect if deferred is already complete.
        if (reason != BELRIVIODeviceScannerListener.ScanStopReason.StoppedByUser) deferred.completeExceptionally(reason.exception)
    }
}
