/*
 * Extends BELRIVIODevice with an automatic reconnect search, handling of protocol events and
 * detection of double and triple triggers. connectAsync runs the base connect and then sends the
 * decoder and trigger settings. If either step fails, it closes the link and makes sure
 * didDisconnect is reported. Once setup is done, initConnectionFromBleServiceAsync installs
 * textProtocolAPIDelegateImpl as api.delegate. From then on, each event passes to the screen, then
 * to the delegate callbacks, the shutdown screen logic and the trigger combining. didDisconnect
 * restarts the scan job through refreshReconnectJob, and mScannerCallback reconnects when a
 * matching record is seen. The flags didConnectCalled, didDisconnectCalled and isReconnectAttempt
 * keep these paths from reporting twice or starting overlapping attempts.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.data.popUntilMax
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.ScanStopReason
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.AbortShutdown
import com.belrivio.core.shared.textprotocol.event.BatterySOCChangedEvent
import com.belrivio.core.shared.textprotocol.event.ChargingEvent
import com.belrivio.core.shared.textprotocol.event.DoubleTriggerEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.ExtendedScanEvent
import com.belrivio.core.shared.textprotocol.event.RemovedFromChargerEvent
import com.belrivio.core.shared.textprotocol.event.RequestShutdown
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.SystemShutdownEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocol.event.TriggerEvent
import com.belrivio.core.shared.textprotocol.event.TripleTriggerEvent
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPIDelegate
import com.belrivio.core.shared.textprotocolapi.softwareupdate.DeviceSoftwareUpdateManager
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.DateTime
import com.soywiz.klock.seconds
import java.util.concurrent.CancellationException

/**
 * Device that adds to BELRIVIODevice an automatic reconnect search, a shutdown screen, double and
 * triple trigger detection and forwarding of protocol events to delegate.
 */
open class BELRIVIODeviceImpl(
    deviceScanner: BELRIVIODeviceScanner,
    scanRecord: BELRIVIODeviceScannerListener.SearchScanResult,
    var delegate: BELRIVIOEventHandler? = null
) : BELRIVIODevice(deviceScanner, scanRecord) {

    companion object {
        /**
         * simpleName is non-null for a named class like this one, so the !! does not throw.
         */
        val TAG: String = BELRIVIODeviceImpl::class.simpleName!!
    }

    /**
     * Device-side timestamp of a pending single trigger that may start a double trigger; null when
     * none is pending or after the 10 second expiry cleared it.
     */
    internal var currentTriggerEventDeviceTimestamp: TriggerEvent.TriggerEventTimestamp? = null
    /**
     * Host clock time of the pending trigger, used only for the 10 second expiry check, since
     * device timestamps wrap around.
     */
    private var currentTriggerEventSystemTimestamp: DateTime? = null
    /**
     * Device timestamp of the last double trigger, so that a further trigger within
     * TRIPLE_TRIGGER_TIMEDIFF becomes a triple trigger.
     */
    internal var currentDoubleTriggerEventDeviceTimestamp: TriggerEvent.TriggerEventTimestamp? = null
    /**
     * Host clock time of that double trigger; it is cleared together with the device timestamp
     * after 10 seconds.
     */
    private var currentDoubleTriggerEventSystemTimestamp: DateTime? = null

    /**
     * Pending setLayout of the shutdown screen; AbortShutdown awaits it so the shutdown layout
     * cannot land after the restored layout.
     */
    internal var shutdownTask: Task<BelrivioLayout>? = null
    /**
     * Set when the shutdown layout is requested and cleared once the previous layout is back;
     * blocks a second RequestShutdown and turns a touch into a shutdown confirmation.
     */
    internal var shutdownScreenShowing = false
    /**
     * Layout shown before the shutdown screen; when null, AbortShutdown only clears the flag and
     * leaves the shutdown layout on screen.
     */
    internal var screenBeforeShutdownScreen: BelrivioLayout? = null

    /**
     * One scan job reused for all reconnect searches, created lazily by refreshReconnectJob and
     * afterwards restarted instead of replaced.
     */
    var reconnectJob: BELRIVIODeviceScanner.ScanJob? = null
        private set

    /**
     * Its running software update task blocks both touch-confirmed shutdown and shutdown on
     * charging.
     */
    val softwareUpdateManager: DeviceSoftwareUpdateManager = DeviceSoftwareUpdateManager(this)

    /**
     * Also counts a reconnect attempt as connecting, so the scanner callback and the
     * prefersReconnect setter do not start a second attempt while one is in flight.
     */
    override val isConnecting: Boolean
        get() = super.isConnecting || isReconnectAttempt

    override val status: String
        get() = if (isReconnectAttempt) "Reconnecting..." else super.status

    /**
     * Set by the delegate's didConnect; initConnectionFromBleServiceAsync calls didConnect itself
     * only when the connection has not already done so.
     */
    internal var didConnectCalled = false
    /**
     * Reset at the start of each connectAsync and set by didDisconnect; the failure path reads it
     * to decide whether it must still report the disconnect.
     */
    internal var didDisconnectCalled = false
    /**
     * True from the moment a scanned record starts a reconnect until one second after that connect
     * completes; didDisconnect clears it sooner.
     */
    internal var isReconnectAttempt = false
    override var prefersReconnect: Boolean
        get() = super.prefersReconnect
        set(value) {
            super.prefersReconnect = value
            // While connected or connecting, the new preference takes effect at the next
            // didDisconnect, which calls refreshReconnectJob.
            if (!isConnected && !isConnecting) {
                refreshReconnectJob()
            }
        }

    override val isSearchingToReconnect: Boolean
        get() {
            // No job was ever created, so no search can be running.
            val localReconnectJob = reconnectJob ?: return false
            return localReconnectJob.isScanning
        }

    protected override fun initConnectionFromBleServiceAsync(
        uartService: UARTServiceInterface, cancellationToken: CancellationToken
    ) = Task<Unit> {

        // The base setup finishes first; didConnect is then fired here only if the API has not
        // called it already, and that also stops a running reconnect search.
        super.initConnectionFromBleServiceAsync(uartService, cancellationToken).await()

        if (!didConnectCalled) {
            textProtocolAPIDelegateImpl.didConnect()
        }

        // From here on, events and disconnects from api reach textProtocolAPIDelegateImpl.
        api.delegate = textProtocolAPIDelegateImpl
    }

    override fun connectAsync(cancellationToken: CancellationToken?) = Task<Unit>(cancellationToken) {
        try {
            Log.d(TAG, "Fire didConnect")
            // The delegate hears didStartConnecting before any work and didConnectAndInit only
            // after connect and settings succeeded; on failure it gets didDisconnect instead.
            delegate?.didStartConnecting(this@BELRIVIODeviceImpl)
            // Clearing the flag lets the catch block tell whether this attempt's failure was
            // already reported.
            didDisconnectCalled = false
            Log.d(TAG, "ConnectAsync started")
            // Passes this Task's token, so cancelling the outer task also cancels the base
            // connect.
            super.connectAsync(this.cancellationToken).await()
            // A fresh connection starts as not charging until a ChargingEvent arrives.
            isCharging = false
            Log.d(TAG, "ConnectAsync finished, Changing Event Type...")

            // Awaited, so a failure while sending settings also reaches the catch block and tears
            // the connection down.
            sendDecoderBoardSettingsStates(this.cancellationToken).await()

            delegate?.didConnectAndInit(this@BELRIVIODeviceImpl)
        } catch (e: Throwable) {
            Log.d(TAG, "Got Exception $e. Disconnecting...")
            Platform.analytics.handleError(e)
            // Cancellation maps to CANCELLED_CONNECT, which didDisconnect does not follow with a
            // new reconnect search; any other error maps to DEVICE_FAILED_CONNECT.
            val reason = if (e is CancellationException) {
                BluetoothDisconnectedException.Reason.CANCELLED_CONNECT
            } else {
                BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT
            }
            // Closes only when the API still reports a connection; this close may itself trigger
            // didDisconnect.
            if (api.connected) {
                api.closeConnection(reason).await()
            }
            // make sure disconnected is called
            if (!didDisconnectCalled) {
                // call disconnected once this task fails, if closing the connection did not call it
                onError {
                    // only if it wasn't called in the meantime
                    if (!didDisconnectCalled) {
                        Log.d(TAG, "Calling didDisconnect async...")
                        textProtocolAPIDelegateImpl.didDisconnect(reason)
                    }
                }
            }

            Log.d(TAG, "Rethrowing...")
            // Rethrown so callers such as mScannerCallback see the failure and schedule the next
            // search.
            throw e
        }
    }



    protected val textProtocolAPIDelegateImpl: TextProtocolAPIDelegate =
        object : TextProtocolAPIDelegate {
            override fun didReceiveEvent(event: Event) {
                // Each event is handled in its own Task, and errors inside it go to onError, which
                // forwards them to the delegate.
                Task {
                    // Events that arrive while connecting or reconnecting are dropped.
                    if (isConnecting) return@Task

                    if (event is TouchEvent) {
                        // Touch events carry the current screen info before the screen sees them.
                        event.screenInfo = api.getScreenInfo().await()
                    }
                    if (event is ScanEvent && barcodeRules != null) {
                        event.rulesApplied = barcodeRules
                    }
                    // The screen sees every event first; if it stops propagation, none of the
                    // callbacks, shutdown handling or trigger logic below run.
                    screen.didReceiveEvent(event)
                    if (event.shouldStopPropagation) return@Task

                    if (event is ScanEvent) {
                        // A barcode with this prefix closes the connection only if the delegate
                        // approves the handover; otherwise it is reported as an ordinary scan.
                        if (event.barcode.startsWith("XXConnectHSD50XX:") && deviceWillHandover()) {
                            closeConnection(false, BluetoothDisconnectedException.Reason.DEVICE_SCAN_HANDOVER_NEW_CONNECT_CODE)
                            return@Task
                        }
                        delegate?.didScanBarcode(this@BELRIVIODeviceImpl, event.barcode, event)
                    } else if (event is TouchEvent) {
                        delegate?.didTouch(
                            this@BELRIVIODeviceImpl,
                            event.x,
                            event.y,
                            screen.currentScreen,
                            event
                        )
                    } else if (event is ButtonClickEvent) {
                        delegate?.didClickButton(
                            this@BELRIVIODeviceImpl,
                            event.sender as? Button?,
                            event
                        )
                    } else if (event is ChargingEvent) {
                        // Charging state is kept on the device, so readers do not depend on the
                        // delegate.
                        isCharging = true
                        delegate?.didStartCharging(this@BELRIVIODeviceImpl)
                    } else if (event is BatterySOCChangedEvent) {
                        batteryLevel = event.batteryLevel
                        delegate?.batteryLevelChanged(this@BELRIVIODeviceImpl, event.batteryLevel)
                    } else if (event is RemovedFromChargerEvent) {
                        isCharging = false
                        delegate?.didStopCharging(this@BELRIVIODeviceImpl)
                        // Leaving the charger resends the decoder settings, and the returned task
                        // is not awaited.
                        sendDecoderBoardSettingsStates()
                    }

                    // Vibrator feedback is sent only for clicks on Buttons that request it.
                    if (event is ButtonClickEvent && event.sender is Button && event.sender.shouldTriggerVibratorOnClick) {
                        api.triggerVibratorBurst(1, 100, 50, 100).onError { onError(it) }
                    }

                    if (event is ScanEvent) {
                        // Recent scans are kept under a lock and trimmed with popUntilMax(100)
                        // after each add.
                        lastScanEvents.withLockAsync {
                            it.add(event)

                            it.popUntilMax(100)
                        }
                    }

                    // The shutdown layout appears only if the delegate returns true; with no
                    // delegate, the request is ignored.
                    if (event is RequestShutdown && !shutdownScreenShowing) {
                        if (delegate?.allowShutdownByUser(this@BELRIVIODeviceImpl, event) == true) {
                            // Saved so that AbortShutdown can put this layout back.
                            screenBeforeShutdownScreen = screen.currentLayoutManager?.currentLayout
                            shutdownScreenShowing = true
                            shutdownTask =
                                setLayout(
                                    """<?xml version="1.0" encoding="utf-8"?>
<BelrivioLayout name="BELRIVIO Device Shutdown Layout">
    <device width="1.54" height="1.54" pxx="200" pxy="200">
        <screen default="true" name="default">
            <staticElements>
                <StatusBar />                <cell horizontalAlignment="center" y="30">TAP TO</cell>
                <cell horizontalAlignment="center" y="60">TURN OFF</cell>
                <icon horizontalAlignment="center" y="100" name="shutdown"/>
            </staticElements>
        </screen>
    </device>
</BelrivioLayout>"""
                                ).onComplete {
                                    // Vibrates once the layout task completes, whatever its
                                    // outcome.
                                    api.triggerVibratorBurst(2, 200, 100, 100)
                                }
                        }
                    }
                    if (event is AbortShutdown && shutdownScreenShowing) {
                        // Waiting for the shutdown layout first keeps it from replacing the
                        // restored layout.
                        shutdownTask?.await()
                        shutdownTask = null
                        if (screenBeforeShutdownScreen == null) shutdownScreenShowing = false
                        screenBeforeShutdownScreen?.let { screenBeforeShutdownScreen ->
                            setLayout(screenBeforeShutdownScreen).onComplete {
                                shutdownScreenShowing = false
                            }
                        }
                    }

                    if (event is TouchEvent && shutdownScreenShowing) {
                        val softwareUpdateFactory = softwareUpdateManager.softwareUpdateFactory
                        val softwareUpdateTask = softwareUpdateFactory?.softwareUpdateTask
                        // A touch on the shutdown screen shuts the scanner down unless a software
                        // update task is still running. Stopping propagation keeps that touch out
                        // of the trigger logic and didReceiveEvent below.
                        if ((softwareUpdateFactory == null || softwareUpdateTask == null || softwareUpdateTask.isComplete) && !event.shouldStopPropagation) {
                            val reason = BluetoothDisconnectedException.Reason.DEVICE_SHUTDOWN_USER
                            shutdownScanner(reason)
                            event.stopPropagation()
                        }
                    }

                    if(!event.shouldStopPropagation) {
                        // double and triple trigger detection
                        if (event is TriggerEvent) {
                            // Example: a trigger 12 seconds after the pending one finds it
                            // expired, clears both timestamps and is treated as a new first
                            // trigger.
                            if (currentTriggerEventSystemTimestamp != null) {
                                // Expiry is judged from the stored system timestamp, compared
                                // with now.
                                if (DateTime.now().minus(currentTriggerEventSystemTimestamp!!) >= 10.seconds) {
                                    currentTriggerEventSystemTimestamp = null
                                    currentTriggerEventDeviceTimestamp = null
                                }
                            }
                            if (currentDoubleTriggerEventSystemTimestamp != null) {
                                if (DateTime.now().minus(currentDoubleTriggerEventSystemTimestamp!!) >= 10.seconds) {
                                    currentDoubleTriggerEventSystemTimestamp = null
                                    currentDoubleTriggerEventDeviceTimestamp = null
                                }
                            }

                            // device timestamps wrap around, so also check the difference shifted by 10000
                            currentTriggerEventDeviceTimestamp?.let {
                                var diff =
                                    TriggerEvent.calculateTimeDifference(
                                        it,
                                        event.deviceTimestamp
                                    )
                                // A negative or too large difference is shifted once by
                                // ROLLOVER_TIME; the pair counts only if the result lies within
                                // 0..DOUBLE_TRIGGER_TIMEDIFF. With a 10000 shift, -9920 becomes
                                // 80.
                                if (diff < 0 || DoubleTriggerEvent.DOUBLE_TRIGGER_TIMEDIFF < diff) {
                                    diff += TriggerEvent.ROLLOVER_TIME
                                }
                                if (DoubleTriggerEvent.DOUBLE_TRIGGER_TIMEDIFF < diff || 0 > diff) {
                                    // not a double trigger
                                    return@let
                                }
                                // The double becomes the anchor for triple detection, and the
                                // single trigger is cleared so that a third press cannot form a
                                // second double.
                                currentDoubleTriggerEventDeviceTimestamp = event.deviceTimestamp
                                currentDoubleTriggerEventSystemTimestamp = event.systemTimestamp
                                currentTriggerEventDeviceTimestamp = null
                                currentTriggerEventSystemTimestamp = null
                                // Only the combined event is sent, and the raw TriggerEvent never
                                // reaches didReceiveEvent.
                                delegate?.didReceiveEvent(
                                    this@BELRIVIODeviceImpl,
                                    DoubleTriggerEvent(event.sender, event)
                                )
                                // skip normal trigger!
                                return@Task
                            }

                            // device timestamps wrap around, so also check the difference shifted by 10000
                            currentDoubleTriggerEventDeviceTimestamp?.let {
                                var diff =
                                    TriggerEvent.calculateTimeDifference(
                                        it,
                                        event.deviceTimestamp
                                    )
                                if (diff < 0 || TripleTriggerEvent.TRIPLE_TRIGGER_TIMEDIFF < diff) {
                                    diff += TriggerEvent.ROLLOVER_TIME
                                }
                                if (TripleTriggerEvent.TRIPLE_TRIGGER_TIMEDIFF < diff || 0 > diff) {
                                    // not a triple trigger
                                    return@let
                                }
                                // Sends the triple trigger in place of the raw trigger.
                                delegate?.didReceiveEvent(
                                    this@BELRIVIODeviceImpl,
                                    TripleTriggerEvent(event.sender, event)
                                )
                                return@Task
                            }

                            // A trigger that completes neither pattern becomes the new pending
                            // first trigger.
                            currentTriggerEventDeviceTimestamp = event.deviceTimestamp
                            currentTriggerEventSystemTimestamp = event.systemTimestamp
                        }

                        // Reached by every event whose propagation was not stopped, including
                        // single triggers.
                        delegate?.didReceiveEvent(this@BELRIVIODeviceImpl, event)

                        if (event is SystemShutdownEvent || event is ChargingEvent) {
                            val charging = event is ChargingEvent
                            val softwareUpdateFactory = softwareUpdateManager.softwareUpdateFactory
                            val softwareUpdateTask = softwareUpdateFactory?.softwareUpdateTask
                            // SystemShutdownEvent or ChargingEvent shuts the scanner down when
                            // deviceWillShutdown agrees; for charging, a running software update
                            // task also blocks it.
                            if (deviceWillShutdown(charging) && (event !is ChargingEvent || softwareUpdateFactory == null || softwareUpdateTask == null || softwareUpdateTask.isComplete)) {
                                val reason =
                                    if (event is SystemShutdownEvent) BluetoothDisconnectedException.Reason.DEVICE_SHUTDOWN_USER
                                    else BluetoothDisconnectedException.Reason.DEVICE_SHUTDOWN_CHARGING
                                shutdownScanner(reason)
                            }
                        }
                    }
                }.onError { onError(it) }
            }

            private fun shutdownScanner(reason: BluetoothDisconnectedException.Reason) {
                // The steps are chained: allow shutdown on disconnect, beep, then close. Each step
                // starts once the previous one completes, and close errors go to the delegate.
                api.setAllowShutdownOnDisconnect(true).onComplete {
                    api.triggerBeeperBurst(1, 50, 49, 90).onComplete {
                        closeConnection(false, reason).onError {
                            delegate?.onError(this@BELRIVIODeviceImpl, it)
                        }
                    }
                }
            }

            override fun didConnect() {
                // Read by initConnectionFromBleServiceAsync so that didConnect is not fired twice
                // for one connection.
                didConnectCalled = true
                // stop reconnect job since we are now connected
                reconnectJob?.stop()
            }

            override fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {
                Log.d(TAG, "DidDisconnect called with reason $reason")
                didDisconnectCalled = true
                // Because this flag is cleared here, the check below restarts the search for every
                // reason except CANCELLED_CONNECT.
                isReconnectAttempt = false
                // Screen and API are detached before the pending connect is cancelled and before
                // the delegate is told.
                screen.didDetach()
                api.detach(reason)
                connectTask?.let {
                    if (!it.isComplete) {
                        // An unfinished connect fails with the disconnect reason, so callers
                        // awaiting connectAsync see why.
                        it.cancel(BluetoothDisconnectedException(-1, reason, "Disconnected"))
                    }
                }
                if (reason != BluetoothDisconnectedException.Reason.CANCELLED_CONNECT) {
                    if (!isReconnectAttempt) {
                        refreshReconnectJob()
                    }
                }
                delegate?.didDisconnect(this@BELRIVIODeviceImpl, reason)
            }

            override fun onError(throwable: Throwable) {
                delegate?.onError(this@BELRIVIODeviceImpl, throwable)
            }

            override fun deviceWillShutdown(shutdownDueToCharging: Boolean): Boolean {
                // Without a delegate this returns true, so the device shuts down.
                return delegate?.deviceWillShutdown(this@BELRIVIODeviceImpl, shutdownDueToCharging) ?: true
            }

            fun deviceWillHandover(): Boolean {
                // Without a delegate this returns false, so handover codes are treated as plain
                // barcodes.
                return delegate?.deviceShouldHandover(this@BELRIVIODeviceImpl) ?: false
            }
        }


    protected val mScannerCallback: BELRIVIODeviceScannerListener =
        object : BELRIVIODeviceScannerListener {
            override fun onDeviceScanned(
                scanJob: BELRIVIODeviceScanner.ScanJob,
                scanRecord: SearchScanResult
            ) {
                // Reconnects only if reconnect is preferred, the signal beats maximumConnectRSSI
                // and no connection exists or is in progress. Example: rssi -60 against a limit of
                // -80 passes, while -85 does not.
                if (prefersReconnect && scanRecord.rssi > maximumConnectRSSI && !isConnecting && !isConnected) {
                    try {
                        Log.d(TAG, "Found device. Reconnecting...")
                        // Set before anything else, so isConnecting is already true for any later
                        // scan result.
                        isReconnectAttempt = true
                        scanJob.stop()

                        softwareUpdateManager.resetOnReconnect()

                        // Later refreshReconnectJob calls read the connection code of this newly
                        // found record.
                        this@BELRIVIODeviceImpl.scanRecord = scanRecord
                        connectAsync().onError { ex ->
                            delegate?.onError(
                                this@BELRIVIODeviceImpl,
                                ex
                            )

                            // after more than 2 connection attempts, wait before searching again
                            if (connectionAttempt > 2) {
                                // Example: at connectionAttempt 3 the search resumes after 10
                                // seconds, while attempts 1 and 2 restart it at once.
                                Task.sleep(10.seconds).onSuccess {
                                    refreshReconnectJob()
                                }
                            } else {
                                refreshReconnectJob()
                            }
                        }.onComplete {
                            // reset the reconnect flag shortly after the attempt has completed
                            Task.sleep(1.seconds).onSuccess {
                                isReconnectAttempt = false
                            }
                        }
                    } catch (e: Throwable) {
                        isReconnectAttempt = false
                        e.handle()
                    }
                }
            }

            override fun onDeviceLost(
                scanJob: BELRIVIODeviceScanner.ScanJob,
                scanRecord: SearchScanResult
            ) {
                super.onDeviceLost(scanJob, scanRecord)
            }

            override fun onScanningDoesNotFindAnyDevice(
                scanJob: BELRIVIODeviceScanner.ScanJob,
                foundDevice: Boolean
            ) {
                super.onScanningDoesNotFindAnyDevice(scanJob, foundDevice)
            }

            override fun onScanFailed(scanJob: BELRIVIODeviceScanner.ScanJob, error: Throwable) {
                // A scan failure is reported, and the search is restarted at once.
                delegate?.onError(
                    this@BELRIVIODeviceImpl,
                    BluetoothException("Could not scan for BLE Devices due to $error")
                )
                refreshReconnectJob()
            }

            override fun onStopScanning(
                scanJob: BELRIVIODeviceScanner.ScanJob,
                reason: ScanStopReason
            ) {
                super.onStopScanning(scanJob, reason)
                // Any reason other than StoppedByUser tells the delegate that the search ended.
                if (reason != ScanStopReason.StoppedByUser) {
                    delegate?.didStopReconnectSearch(this@BELRIVIODeviceImpl)
                }
            }
        }


    protected fun refreshReconnectJob() {
        if (this.prefersReconnect) {
            // Without a connection code there is nothing to filter on, so no search starts and the
            // delegate is not told.
            if (scanRecord.connectionCode == null) {
                Log.d(TAG, "Cannot reconnect due to missing connect code")
                return
            }

            Log.d(TAG, "Restarting Reconnect Job...")

            if (reconnectJob == null) {
                // If creating the job fails, the error is handled and the method returns without
                // notifying the delegate.
                try {
                    Log.d(TAG, "Creating Reconnect Job...")
                    reconnectJob =
                        deviceScanner.addScanJob(
                            mScannerCallback,
                            reconnectTimeout.millisecondsLong,
                            false,
                            scanRecord.connectionCode
                        )
                } catch (e: Throwable) {
                    e.handle()
                    return
                }
            } else {
                Log.d(TAG, "Starting existing Reconnect Job...")
                reconnectJob?.start(reconnectTimeout.millisecondsLong)
            }

            // Set on both paths, so a restarted job follows the code of the current scanRecord
            // after a reconnect replaced it.
            reconnectJob?.filterOnCode = scanRecord.connectionCode

            delegate?.didStartReconnectSearch(this@BELRIVIODeviceImpl)
        } else if (reconnectJob?.isScanning == true) {
            Log.d(TAG, "Stopping Reconnect Job...")
            reconnectJob?.stop()
            delegate?.didStopReconnectSearch(this@BELRIVIODeviceImpl)
        }
    }

    internal fun sendDecoderBoardSettingsStates(cancellationToken: CancellationToken? = null) =
        Task<Unit>(cancellationToken) {
            // Runs after the base settings step. Every feature below depends on the protocol
            // version the device reports.
            this@BELRIVIODeviceImpl.sendDecoderBoardSettingsIfPossible().await()

            // Long trigger duration needs 1.3, trigger mode 0.8 and the long scan event type 1.2;
            // a 1.2 device gets trigger mode and scan event type but not long trigger duration.
            val versions = api.getDeviceVersions(this.cancellationToken).await()

            if (versions.protocolVersion >= Version("1.3")) {
                api.setLongTriggerDuration(cancellationToken = this.cancellationToken).await()
            }

            val triggerModeVersions = api.getDeviceVersions(this.cancellationToken).await()
            if (triggerModeVersions.protocolVersion >= Version("0.8")) {
                api.changeTriggerMode(
                    this@BELRIVIODeviceImpl.preferredTriggerMode,
                    this@BELRIVIODeviceImpl.preferredPickingMode,
                    this.cancellationToken
                ).await()
            }


            val scanEventVersions = api.getDeviceVersions(this.cancellationToken).await()
            if (scanEventVersions.protocolVersion >= Version("1.2")) {
                // Not awaited, unlike the calls above, so this task can finish before the change
                // is acknowledged.
                api.changeScanEventType(ExtendedScanEvent.LongScanEvent.type)
            }
        }
}
