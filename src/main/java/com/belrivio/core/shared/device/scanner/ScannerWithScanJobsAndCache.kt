package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.ScanStopReason
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.BluetoothPermissionException
import com.belrivio.core.shared.exception.info.developerMessage
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TaskPlatform
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import com.soywiz.korio.async.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Class to provide a BLE scanner based on outside platform scan implementation [startScanning]
 * Class makes use of jobs ([ScanJob]), which
 * lets many functions subscribe to the ble scan to be informed
 * when scanning state or scan results change
 *
 */
abstract class ScannerWithScanJobsAndCache: BELRIVIODeviceScanner {

    var isScanning: Boolean = false
        protected set

    companion object {
        private val TAG = ScannerWithScanJobsAndCache::class.simpleName!!

        // devices not seen for this time are removed from the result list
        val LIST_TIMEOUT = 15.seconds

        // filter devices after this time
        val FILTER_ON_CODE_VALIDITY = 2.seconds

        // restart scanning after scanning continuously for this long
        val REFRESH_SCANNING_AFTER = 120.seconds

        // restart scanning if no device was found within this time
        val TIMEOUT_DEVICE_NOT_FOUND = 7.seconds

        // pause between stopping and restarting the scan
        val PAUSE_FOR_RESTART = 1.seconds
    }

    private val scanResultChannel = Channel<ScanResultInfo>(20)

    // scan mutex, since we do not want multiple scans at the same time
    private val scanMutex = Mutex()

    /**
     * Keyed by address, so a repeated result for a device replaces its entry.
     */
    private var currentResultList = AtomicVar<HashMap<DeviceAddress, SearchScanResult>>(HashMap())

    // jobs that tell scan manager what is happening in the scan
    internal val jobs = AtomicVar(hashSetOf<ScanJob>())

    // whether we are currently scanning using high power
    var isScanningHighPower = true
        private set

    init {
        init()
        // A single-threaded scope handles results one at a time, in arrival order.
        TaskPlatform.createSingleThreadedCoroutineScope().launch {
            checkScanResultChannelContinuously()
        }
    }

    private val mScanCallback = ScanScanCallback()

    open fun checkSupportedOrThrow() {
    }

    open fun init() {

    }

    protected abstract fun startScanning(highPower: Boolean, callback: ScanCallback)
    protected abstract fun stopScanning()

    private suspend fun checkScanResultChannelContinuously() {
        while(true) {
            val resultInfo = scanResultChannel.receive()
            try {
                Log.d(TAG, "On Scan Result ${resultInfo.scanResult.deviceName} RSSI: ${resultInfo.scanResult.rssi}")
                // Any result, including LOST, counts as activity for the device-not-found check.
                lastTimeDeviceWasFound = DateTime.now()
                currentResultList.withLockAsync {
                    CheckScanResultSuspendLambda(this@ScannerWithScanJobsAndCache, resultInfo)(it)
                }
            } catch (t: Throwable) {
                // continue skips cleanup and notification for this result only; the loop keeps
                // receiving.
                handle(t)
                continue
            }
            try {
                if(resultInfo.type != ScanResultInfo.ScanResultInfoOperation.LOST) {
                    if(isScanning) {
                        // only offer devices that are not lost
                        informJobs(ScanJobScannedLambda(resultInfo))
                    }
                }
                cleanUpCurrentList()
            } catch (t: Throwable) {
                handle(t)
                continue
            }

            try {
                // devices are found again after jobs were told that there are none
                if (informedJobsAboutNoDevices) {
                    informJobsAboutNoDevices(true)
                }
            } catch (t: Throwable) {
                handle(t)
                continue
            }
        }
    }

    private var lastTimeDeviceWasFound: DateTime? = null
    private var informedJobsAboutNoDevices: Boolean = false

    // start Scanning only with a minimum time distance of 300ms
    private var alreadyRefreshing = false
    private var scanningIsRunningInterval: Task<*>? = null

    private var scanningSince: DateTime? = null

    internal suspend fun sendList(scanJob: ScanJob? = null) {
        val results = currentResultList.withLockAsync {
            collectSearchResults(it)
        }
        // first run all current scan result
        results.forEach { result ->
            if(isScanning) {
                // null means every job gets the cached results; otherwise only the given job gets
                // them.
                if(scanJob == null) {
                    // inform all jobs
                    informJobs(DeviceScannedNotifier(result))
                } else {
                    // only inform the given job
                    scanJob.onDeviceScanned(result)
                }
            }
        }
    }

    internal fun addJob(scanJob: ScanJob) {
        Task<Unit>{
            AddJobSuspendLambda(this@ScannerWithScanJobsAndCache, scanJob)()
        }.onError {
            try {
                Platform.analytics.handleError(BluetoothException("Could not start adding device scanner due to ${developerMessage(it)}", it))
            } catch (e: Throwable) {
                Platform.analytics.handleError(e)
            }
        }
    }

    /**
     * Calls made within the delay collapse into one refresh. The flag is cleared before the
     * refresh runs, so a call made during it schedules another.
     */
    internal fun refreshScanning(delay: TimeSpan = 300.milliseconds){
        if(!alreadyRefreshing) {
            alreadyRefreshing = true
            Task<Unit>{
                Task.sleep(delay).await()
                alreadyRefreshing = false
                try {
                    internalRefreshScanning()
                } catch (t: Throwable) {
                    Log.d(TAG, "Could not start BLE scanning due to ${developerMessage(t)}")
                    // The cache is drained: every result is reported to the jobs as lost.
                    val results = currentResultList.withLockBlocking { RefreshScanningResultsSelector(it) }
                    informJobs(ScanStartFailedNotifier(results, t))

                    // if we lost the permission, then say we want to stop scanning
                    stopScanning(if(t is BluetoothPermissionException) {
                        ScanStopReason.LostPermissions
                    } else {
                        ScanStopReason.Unknown
                    })
                }
            }.onError {
                try {
                    Platform.analytics.handleError(BluetoothException("Could not retry scanning due to ${developerMessage(it)}", it))
                } catch (e: Throwable) {
                    Platform.analytics.handleError(e)
                }
            }
        }
    }


    /**
     * The flag is true exactly after the jobs were told that nothing was found, which lets the
     * result loop report recovery.
     */
    protected fun informJobsAboutNoDevices(foundDevice: Boolean) {
        informedJobsAboutNoDevices = !foundDevice
        informJobs(ScanJobNoDeviceLambda(foundDevice))
    }

    internal suspend fun cleanUpCurrentList() {
        // filter out the devices
        currentResultList.withLockAsync { list ->
            list.filter {
                // Not scanning empties the whole list; otherwise an entry found at 10:00:00 is
                // removed by a check at or after 10:00:16.
                !isScanning || it.value.timeFound < DateTime.now() - LIST_TIMEOUT
            }.forEach { (deviceAddress, entry) ->
                list.remove(deviceAddress)
                informJobs(ScanJobLostLambda(entry))
            }
        }
    }

    /**
     * Fun to informJobs about scanning
     */
    internal fun informJobs(callback: ScanJob.() -> Any?): Task<Unit> = Task<Unit>{
        // A copy is taken so the callbacks run outside the lock.
        val jobsCopy = jobs.withLockAsync {
            ScanJobSetCopy()(it)
        }
        jobsCopy.forEach {
            // One failing job does not stop the others from being informed.
            try {
                callback(it)
            } catch (t: Throwable) {
                handle(t)
            }
        }
    }


    /**
     * Run actual refresh scan
     */
    private suspend fun internalRefreshScanning(){
        scanMutex.withLock {
            Log.d(TAG, "Refresh Scanning with jobs")
            val jobCount = jobs.withLockAsync {
                JobCountSuspend()(it)
            }
            // With no jobs left the scan stops as StoppedByUser and the no-devices flag is reset.
            if(jobCount == 0) {
                Log.d(TAG, "No Jobs")
                if(isScanning){
                    informedJobsAboutNoDevices = false
                    stopScanning(ScanStopReason.StoppedByUser)
                }
            } else {
                if(isEnabled) {
                    Log.d(TAG, "Have Jobs")
                    // High power is used as soon as any job asks for it.
                    val scanHighPower = jobs.withLockAsync{HighPowerJobCountSuspend()(it)} > 0
                    // we have jobs and are enabled
                    if (!isScanning) {
                        // we were not scanning yet so start
                        startScanningWithMode(scanHighPower)
                    } else {
                        // we are scanning
                        if(isScanningHighPower == scanHighPower) {
                            // make sure we don't scan for too long
                            if(scanningSince?.let { it < DateTime.now() - REFRESH_SCANNING_AFTER } == true) {
                                // we have been scanning for too long
                                stopScanning(null)
                                startScanningWithMode(scanHighPower)
                            }
                        } else {
                            stopScanning(null)
                            startScanningWithMode(scanHighPower)
                        }
                    }
                } else {
                    // Stop scanning if we cannot scan anyway
                    stopScanning(ScanStopReason.Disabled)
                }
            }
        }
    }

    private fun startScanningWithMode(isScanningHighPower: Boolean = true) {
        if(!isScanning){
            init()
            // State is set before the platform call so results delivered during startScanning are
            // already forwarded to jobs.
            this.isScanningHighPower = isScanningHighPower
            scanningSince = DateTime.now()
            lastTimeDeviceWasFound = null
            isScanning = true
            startScanning(isScanningHighPower, mScanCallback)
            startIntervalToCheckForScanProblems()
        }
    }

    private fun startIntervalToCheckForScanProblems() {
        scanningIsRunningInterval?.cancel()
        // Checks every 1 s in high power and every 7 s in low power, so a silent scan is noticed
        // within one period after the 7 s timeout.
        scanningIsRunningInterval = Task.interval(if(isScanningHighPower) PAUSE_FOR_RESTART else TIMEOUT_DEVICE_NOT_FOUND){
            throwIfCancel()
            if(isScanning) {
                // check if we should restart, if we have not seen device recently
                if((lastTimeDeviceWasFound ?: scanningSince)?.let { it < DateTime.now() - TIMEOUT_DEVICE_NOT_FOUND } == true){
                    // The jobs hear about "no devices" only once until a result clears the flag
                    // again.
                    if(!informedJobsAboutNoDevices) {
                        informJobsAboutNoDevices(false)
                    }
                    restartScanning(PAUSE_FOR_RESTART)
                }
                // check also, if we are scanning continuously for too long
                scanningSince?.let {
                    if (it < DateTime.now() - REFRESH_SCANNING_AFTER) {
                        // we have been scanning too long
                        restartScanning(PAUSE_FOR_RESTART)
                    }
                }
                // check for enable
                if(!isEnabled) {
                    stopScanning(ScanStopReason.Disabled)
                }
            }
        }
    }

    private fun restartScanning(pause: TimeSpan, reason: ScanStopReason? = null) {
        // Cleared so refreshScanning schedules a new run even while a debounced one is pending;
        // the scan mutex in internalRefreshScanning keeps the two from overlapping.
        alreadyRefreshing = false
        stopScanning(reason)
        refreshScanning(pause)
    }

    /**
     * Does nothing when not scanning, so repeated calls are harmless.
     */
    private fun stopScanning(reason: ScanStopReason? = null) {
        if(isScanning){
            scanningIsRunningInterval?.cancel()
            try {
                // check if we are in principle still enabled
                if(isEnabled) {
                    // The platform stop is only called while enabled.
                    stopScanning()
                }
            } catch (t: Throwable) {
                Platform.analytics.handleError(BluetoothException("Could not stop scanning due to $t", t))
            } finally {
                // Cleared even if the platform stop throws, so a later refresh can start again.
                isScanning = false
            }
            // A null reason, as used for internal restarts, stops without telling the jobs.
            if(reason != null){
                informJobs {
                    delegate.onStopScanning(this, reason)
                }
            }
        }
    }

    override fun addScanJob(delegate: BELRIVIODeviceScannerListener, timeoutInMs: Long, useHighPower: Boolean, filterOnCode: ConnectionCode?): ScanJob {
        val message = "Adding ScanJob with timeout ${timeoutInMs}ms"
        Log.d(TAG, message)
        try {
            // Runs before the ScanJob is built, so an unsupported platform throws here instead of
            // producing a job.
            init()
            checkSupportedOrThrow()
            return ScanJob(delegate, timeoutInMs, useHighPower, filterOnCode, this)
        } catch (throwable: Throwable) {
            Log.d(TAG, "Adding ScanJob failed due to ${developerMessage(throwable)}")
            throw throwable
        }
    }

    inner class ScanScanCallback: ScanCallback {

        override fun onScanResult(info: ScanResultInfo) {
            // offer never suspends, so this callback never blocks the platform scan thread; when
            // the 20-slot channel is full the result is dropped and the next one refreshes the
            // device.
            scanResultChannel.offer(info)
        }

        override fun onScanFailed(exception: Throwable) {
            // Scanning is retried only after the jobs were informed of the error.
            informJobs(ScanFailedNotifier(exception)).onComplete(ScanFailedRefreshLambda(this@ScannerWithScanJobsAndCache))
            Platform.analytics.handleError(exception)
        }

    }
}
