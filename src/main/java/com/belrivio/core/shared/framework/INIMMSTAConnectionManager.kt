/*
 * Manages connections to devices and passes their events on to registered handlers. Each device
 * registered through createNewConnectionAsync gets the shared deviceDelegate. The delegate hands
 * device callbacks to the weakly held handlers in listeners, either in a background Task or on the
 * calling thread under the list lock. connectAsync and searchForBELRIVIODevices start scan jobs on
 * belrivioDeviceScanner and return Tasks backed by a CompletableDeferred, which is passed to the
 * scan listener, timeout and cancellation objects. currentDevices holds devices by address,
 * createNewConnectMutex serializes connection setup, and subclasses supply the scanner and the
 * allowNewConnections and allowMultiDevice policies.
 */
package com.belrivio.core.shared.framework

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.bluetooth.BluetoothCompatibilityMode
import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceDelegate
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.TooManyDevicesException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.CloseableCallback
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.RequestShutdown
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.windows.bluetooth.com.BELRIVIOBlueComPortsManager
import com.soywiz.klock.TimeSpan
import com.soywiz.korio.lang.InvalidArgumentException
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class INIMMSTAConnectionManager {

    /**
     * Manager to detecte the available com ports incl bluecom ports to connect to BELRIVIO devices.
     */
    open val comPortManager: BELRIVIOBlueComPortsManager? = null

    /**
     * Defaults to UNSUPPORTED unless a subclass overrides it or a caller assigns it.
     */
    open var bluetoothCompatibilityMode: BluetoothCompatibilityMode = BluetoothCompatibilityMode.UNSUPPORTED

    /**
     * Deprecated: this is just possible to support one device
     */
    @Deprecated("deprecated", replaceWith = ReplaceWith("currentDevices"))
    open val currentDevice: BELRIVIODevice? get() = if (!allowMultiDevice) currentDevices.managedDevices.firstOrNull() else null

    /**
     * Keyed by DeviceAddress. createNewConnectionAsync both reads and writes it by address.
     */
    open val currentDevices = DeviceList()

    abstract val allowNewConnections: Boolean

    abstract val allowMultiDevice: Boolean

    abstract val belrivioDeviceScanner: BELRIVIODeviceScanner

    /**
     * Held only while createNewConnectionAsync inspects and changes currentDevices and starts the
     * connect, not while the connect runs.
     */
    protected val createNewConnectMutex = Mutex()

    abstract fun setAllowMultiDevice(value: Boolean)
    abstract fun displayConnectionActivity(shouldFinishActivityOnNewOtherConnection: Boolean = false): Task<Unit>

    /**
     * Wrapped in AtomicVar so registration and notification work under its lock. The list is
     * replaced rather than changed in place.
     */
    internal val listeners = AtomicVar<List<NimWeakReference<BELRIVIOEventHandler>>>(ArrayList())

    @Deprecated("Name changed to startReceivingEvents for a better description of what this method does", ReplaceWith("startReceivingEvents"), DeprecationLevel.WARNING)
    open fun listen(listener: BELRIVIODeviceDelegate) = startReceivingEvents(listener)

    open fun startReceivingEvents(eventHandler: BELRIVIOEventHandler): CloseableCallback {
        // the event handler is registered as listener and only held weakly
        val weakRef = NimWeakReference(eventHandler)
        // Works on a fresh mutable copy and stores that copy, so a snapshot already taken by
        // notifyListeners stays unchanged. The returned CloseableCallback gets the same weak
        // reference, so closing it targets this exact registration.
        listeners.updateBlocking { it.toMutableList().apply(StartReceivingEventsFilter(eventHandler, weakRef)) }
        return CloseableCallback(UnregisterReferenceAction(this, weakRef))
    }

    @Deprecated("Name changed to stopReceivingEvents for a better description of what this method does", ReplaceWith("stopReceivingEvents"), DeprecationLevel.WARNING)
    open fun stopListening(listener: BELRIVIODeviceDelegate) = stopReceivingEvents(listener)

    open fun stopReceivingEvents(eventHandler: BELRIVIOEventHandler) {
        // Selects the entry to remove by the handler object, not by the weak reference, and stores
        // a fresh copy of the list.
        listeners.updateBlocking { it.toMutableList().apply { StopReceivingEventsFilter(eventHandler)(this) } }
    }


    /**
     * event handler which is registered on the devices and distributes the events to all listeners.
     */
    protected val deviceDelegate = object : BELRIVIOEventHandler {
        // Fire-and-forget: the Task returned by notifyListeners is not awaited, so the device
        // callback returns before handlers run. The other notifyListeners calls below behave the
        // same way.
        override fun didConnectAndInit(device: BELRIVIODevice) {
            notifyListeners(ConnectAndInitNotifier(device))
        }

        override fun deviceShouldHandover(device: BELRIVIODevice): Boolean {
            // A mutable box the collector object can write the combined answer into, read back
            // once the blocking notification returns.
            val handover = Ref.BooleanRef()
            handover.element = super.deviceShouldHandover(device)
            // Every listener is asked, and the answer is true only if all agree. With no listeners,
            // the default from super is returned.
            notifyListenersBlocking(DeviceShouldHandoverCollector(handover, device))
            return handover.element
        }

        override fun didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidTouch(device, x, y, screen, event))
        }

        override fun deviceWillShutdown(device: BELRIVIODevice, shutdownDueToCharging: Boolean): Boolean {
            val shutdown = Ref.BooleanRef()
            shutdown.element = super.deviceWillShutdown(device, shutdownDueToCharging)
            // Same rule as deviceShouldHandover: true only if the default from super and every
            // listener agree.
            notifyListenersBlocking(DeviceWillShutdownCollector(shutdown, device, shutdownDueToCharging))
            return shutdown.element
        }

        @Deprecated("SoftwareUpgradeProgress was replaced by softwareUpdateProgress", ReplaceWith("softwareUpdateProgress"))
        override fun softwareUpgradeProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) = super.softwareUpgradeProgress(device, progress)

        override fun softwareUpdateProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) {
            // Blocking, so the progress reaches the listeners in the order it was made
            notifyListenersBlocking(INIMMSTAConnectionManagerDeviceDelegateSoftwareUpdateProgress(device, progress))
        }

        override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidScanBarcode(device, barcode, event))
        }

        override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidDisconnect(device, reason))
        }

        // Also called by notifyListeners with a null device when a listener throws, so handlers
        // learn of failures in other handlers.
        override fun onError(device: BELRIVIODevice?, throwable: Throwable): Boolean {
            // The result is false when there are no listeners, and true once any listener handled
            // the error.
            val handled = Ref.BooleanRef()
            // Blocking, since handled must hold every listener's answer when it is returned.
            notifyListenersBlocking(INIMMSTAConnectionManagerDeviceDelegateOnError(handled, device, throwable))
            return handled.element
        }

        override fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int) {
            notifyListeners(BatteryLevelNotifier(device, newBatteryLevel))
        }

        override fun allowShutdownByUser(device: BELRIVIODevice, event: RequestShutdown): Boolean {
            // Shutdown is allowed by default. With listeners, it is allowed only if all allow it.
            val shutdown = Ref.BooleanRef()
            // Unlike deviceShouldHandover and deviceWillShutdown, the start value is a fixed true
            // rather than the default from super.
            shutdown.element = true
            notifyListenersBlocking(AllowShutdownByUserCollector(shutdown, device, event))
            return shutdown.element
        }

        override fun didReceiveEvent(device: BELRIVIODevice, event: Event) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidReceiveEvent(device, event))
        }

        override fun didStartReconnectSearch(device: BELRIVIODevice) {
            Log.d("ConnectionManager", "didStartReconnectSearch")
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidStartReconnectSearch(device))
        }

        override fun didStopReconnectSearch(device: BELRIVIODevice) {
            Log.d("ConnectionManager", "didStopReconnectSearch")
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidStopReconnectSearch(device))
        }

        override fun didStartCharging(device: BELRIVIODevice) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidStartCharging(device))
        }

        override fun didStopCharging(device: BELRIVIODevice) {
            notifyListeners(INIMMSTAConnectionManagerDeviceDelegateDidStopCharging(device))
        }

        override fun didStartConnecting(device: BELRIVIODevice) {
            // Blocking, so the device call only returns after every listener has been told that
            // connecting has started.
            notifyListenersBlocking(INIMMSTAConnectionManagerDeviceDelegateDidStartConnecting(device))
        }

        override fun didClickButton(device: BELRIVIODevice, sender: Button?, event: ButtonClickEvent) {
            notifyListeners(ButtonClickNotifier(device, sender, event))
        }
    }

    /**
     * The mutex block returns either null or the connect Task. The trailing await runs after the
     * lock is released, so a second connect request can start while this one is still connecting.
     * A device already registered and connected at the same address ends the Task at once without
     * reconnecting.
     */
    fun createNewConnectionAsync(device: BELRIVIODevice, cancellationToken: CancellationToken? = null): Task<Unit> = Task(cancellationToken) {
        createNewConnectMutex.withLock {
            // see if we already have this device registered and connected
            val deviceProposal = currentDevices[device.address]
            if (deviceProposal?.isConnected == true) return@withLock null
            // an old current device that is not connecting anymore gets unregistered
            currentDevice?.let { potentialOldDevice ->
                // remove the old device and stop it from reconnecting
                if (!potentialOldDevice.isConnecting) {
                    potentialOldDevice.prefersReconnect = false
                    currentDevices.set(potentialOldDevice.address, null)
                }
            }


            // if we have currently this device as connecting - just reuse this device
            val newDevice = if (currentDevices[device.address]?.isConnecting == true) {
                currentDevices[device.address]!!
            } else {
                if (currentDevices[device.address] == null) {
                    // Example: in single-device mode, device A is still connecting and so was kept
                    // above. A request for device B then finds no entry for B's address and size
                    // 1, and throws.
                    if (!allowMultiDevice && currentDevices.size >= 1) throw TooManyDevicesException("Device limit reached. Currently it's only allowed to register one active device at a time. You can set allowMultiDevice to true in order to manage multiple connections.")
                }
                // prevent reconnection to old device, as we are establishing a new connection
                currentDevices[device.address]?.prefersReconnect = false
                // detach the event handler from the old device
                (currentDevices[device.address] as? BELRIVIODeviceImpl)?.delegate = null
                if (!allowNewConnections) throw TooManyDevicesException("Does not allow new connections as already too many connected")
                (device as? BELRIVIODeviceImpl)?.delegate = deviceDelegate
                // register the device
                currentDevices[device.address] = device
                device
            }
            // connect to this device
            // reconnects are off while connecting and preferred again once connected
            newDevice.prefersReconnect = false
            newDevice.connectAsync(cancellationToken).onSuccess(PrefersReconnectSetter(newDevice))
        }?.await()
    }


    open fun connectAsync(address: DeviceAddress,
                          cancellationToken: CancellationToken? = null,
                          deviceFound: ((BELRIVIODeviceScannerListener.SearchScanResult) -> Unit)? = null,
                          scanTimeout: TimeSpan? = null,
                          scanningDoesNotFindAnyDeviceCallback: ((foundItemBefore: Boolean) -> Unit)? = null): Task<BELRIVIODevice> {
        return connectAsyncInternal(address, cancellationToken, deviceFound, scanTimeout, scanningDoesNotFindAnyDeviceCallback)
    }

    /**
     * The overloads taking delegate interfaces and milliseconds serve Java callers. They adapt the
     * interfaces into the function types connectAsyncInternal takes.
     */
    @JvmOverloads
    open fun connectAsync(address: DeviceAddress,
                          cancellationToken: CancellationToken? = null,
                          deviceFound: DeviceFoundDelegate? = null,
                          scanTimeoutMilliseconds: Long? = null,
                          scanningDoesNotFindAnyDeviceCallback: ScanningDidNotFindAnyDeviceDelegate? = null): Task<BELRIVIODevice> {
        return connectAsyncInternal(address, cancellationToken,
                ConnectAsyncDeviceFoundForwarder(deviceFound),
                scanTimeoutMilliseconds?.let { TimeSpan(it.toDouble()) },
                ConnectAsyncNoDeviceForwarder(scanningDoesNotFindAnyDeviceCallback))
    }

    open fun connectAsync(connectionCode: ConnectionCode,
                          cancellationToken: CancellationToken? = null,
                          deviceFound: ((BELRIVIODeviceScannerListener.SearchScanResult) -> Unit)? = null,
                          scanTimeout: TimeSpan? = null,
                          scanningDoesNotFindAnyDeviceCallback: ((foundItemBefore: Boolean) -> Unit)? = null): Task<BELRIVIODevice> {
        return connectAsyncInternal(connectionCode, cancellationToken, deviceFound, scanTimeout, scanningDoesNotFindAnyDeviceCallback)
    }

    open fun connectAsync(connectionCode: ConnectionCode,
                          cancellationToken: CancellationToken? = null,
                          deviceFound: DeviceFoundDelegate? = null,
                          scanTimeoutMilliseconds: Long? = null,
                          scanningDoesNotFindAnyDeviceCallback: ScanningDidNotFindAnyDeviceDelegate? = null): Task<BELRIVIODevice> {
        return connectAsyncInternal(connectionCode, cancellationToken,
                ConnectAsyncSecondDeviceFoundForwarder(deviceFound),
                scanTimeoutMilliseconds?.let { TimeSpan(it.toDouble()) },
                ConnectAsyncSecondNoDeviceForwarder(scanningDoesNotFindAnyDeviceCallback))
    }

    /**
     * Accepts Any so address and connection code share one path. Any other type throws at once
     * from the calling thread instead of producing a failed Task. The returned Task completes only
     * through result, which the scan listener, the failure handler and the cancel listener are
     * given.
     */
    protected open fun connectAsyncInternal(connectionInfo: Any,
                                            cancellationToken: CancellationToken?,
                                            deviceFound: ((BELRIVIODeviceScannerListener.SearchScanResult) -> Unit)?,
                                            scanTimeout: TimeSpan? = null,
                                            scanningDoesNotFindAnyDeviceCallback: ((foundItemBefore: Boolean) -> Unit)? = null): Task<BELRIVIODevice> = if (connectionInfo is ConnectionCode || connectionInfo is DeviceAddress) {
        val result = CompletableDeferred<BELRIVIODevice>()
        val task = Task(result, cancellationToken)


        // Filled in later by the background Task. If cancellation comes before the scan starts,
        // the cancel listener sees it still null.
        val scanJob = Ref.ObjectRef<BELRIVIODeviceScanner.ScanJob?>()
        // Null when connecting by ConnectionCode; the code is then passed to the scanner instead.
        val targetAddress = connectionInfo as? DeviceAddress

        // On expiry, an unfinished task is cancelled with DeviceScanTimeoutException, so the
        // connect says it timed out. The cancellation listener below then stops the scan.
        val timeoutTask = scanTimeout?.let { Task.sleep(it).onSuccess(ConnectAsyncInternalTimeout(task)) }

        val connectScanner = ConnectAsyncScanListener(this, targetAddress, task, result, timeoutTask, deviceFound, scanningDoesNotFindAnyDeviceCallback)

        // Starting the scan in its own Task lets connectAsyncInternal return the Task before the
        // scan job exists. A failure in addScanJob is routed into result by
        // ConnectAsyncInternalFailure instead of being thrown to the caller.
        Task {
            if (!task.cancelled) {
                // if cancelled meantime already, do not start a scan
                scanJob.element = belrivioDeviceScanner.addScanJob(connectScanner, 0L, true, connectionInfo as? ConnectionCode)
            }
        }.onError(ConnectAsyncInternalFailure(result))
        // Registered after the scan start is scheduled, and given the scanJob box so it can reach
        // a job created later.
        task.cancellationToken.listen(ConnectAsyncInternalCancel(scanJob, timeoutTask, result))

        task
    } else {
        throw InvalidArgumentException("connectionInfo must be either DeviceAddress or ConnectionCode")
    }

    /**
     * connects with retries
     */
    internal fun createConnectionWithRetriesAsync(
            device: BELRIVIODevice,
            cancellationToken: CancellationToken? = null,
            currentTry: Int = 0,
            maximumTries: Int = 3
    ): Task<Unit> = Task<Unit> {
        // Checked before every try, so a cancelled token stops further attempts before they begin.
        cancellationToken?.throwIfCancel()
        try {
            // Uses the token of this Task rather than the caller's, so cancelOn can stop the
            // current attempt through it.
            createNewConnectionAsync(device, cancellationToken = this.cancellationToken).await()
        } catch (ex: Throwable) {
            // A failure caused by cancellation is rethrown as cancellation here instead of being
            // retried.
            cancellationToken?.throwIfCancel()

            // With the defaults, tries 0 to 2 are retried and a failure on try 3 is thrown, so
            // there are up to four attempts. The exception from the last attempt is the one that
            // surfaces.
            if (currentTry >= maximumTries) {
                throw ex
            }
            // Pause between attempts; each retry is a nested call whose Task is awaited here.
            Task.sleep(500).await()
            createConnectionWithRetriesAsync(device, cancellationToken, currentTry + 1, maximumTries).await()
        }
    }.cancelOn(cancellationToken)


    /**
     * Tells a search callback whether a scan result is new, changed or gone.
     */
    enum class DeviceListUpdateAction {
        ADD,
        UPDATE,
        REMOVE
    }

    /**
     * Interface form of the deviceFound function parameter, for callers that cannot pass Kotlin
     * lambdas.
     */
    interface DeviceFoundDelegate {
        fun deviceFound(scanResult: BELRIVIODeviceScannerListener.SearchScanResult)
    }

    /**
     * Interface form of scanningDoesNotFindAnyDeviceCallback; the boolean tells whether any device
     * was found before.
     */
    interface ScanningDidNotFindAnyDeviceDelegate {
        fun scanningDidNotFindAnyDevice(foundDevice: Boolean)
    }

    open fun searchForBELRIVIODevices(cancellationToken: CancellationToken? = null,
                                     deviceUpdate: (BELRIVIODeviceScannerListener.SearchScanResult, DeviceListUpdateAction) -> Unit
    ): Task<Unit> {
        val result = CompletableDeferred<Unit>()
        val task = Task(result, cancellationToken)
        // Local set that shadows the currentDevices property. It is handed to the scan delegate
        // and is unrelated to the registered devices.
        val currentDevices = HashSet<Any>()
        val scannerListener = INIMMSTAConnectionManagerSearchForBELRIVIODevicesScanDelegate(currentDevices, deviceUpdate, result)
        // Unlike connectAsyncInternal, the scan starts at once on the calling thread, so an error
        // from addScanJob is thrown directly.
        val scanJob = belrivioDeviceScanner.addScanJob(scannerListener, 0L, true, null)

        task.cancellationToken.listen(INIMMSTAConnectionManagerSearchForBELRIVIODevicesCancel(scanJob, result))
        // Nothing here completes result; the Task ends only when the scan delegate or the cancel
        // listener completes it, so callers typically cancel the token to end a search.
        return task
    }

    /** Callback style variant of searchForBELRIVIODevices
     */
    @JvmOverloads
    open fun searchForBELRIVIODevices(
            deviceUpdate: DeviceListUpdateDelegate,
            cancellationToken: CancellationToken? = null
    ): Task<Unit> = searchForBELRIVIODevices(cancellationToken, INIMMSTAConnectionManagerSearchForBELRIVIODevicesUpdate(deviceUpdate))

    /**
     * Callback form of the deviceUpdate function parameter of searchForBELRIVIODevices.
     */
    interface DeviceListUpdateDelegate {
        fun deviceUpdate(scanResult: BELRIVIODeviceScannerListener.SearchScanResult, action: DeviceListUpdateAction)
    }

    protected fun notifyListeners(callback: (BELRIVIOEventHandler) -> Any?): Task<Unit> = Task {
        // copy the listeners with the suspending lock, so the current thread is not blocked
        val localListeners = listeners.withLockAsync { copyNotifiedListeners(it) }
        // Callbacks run on the snapshot outside the lock. Entries that are null or whose handler
        // has been collected are skipped.
        for (listenerWeakRef in localListeners) {
            try {
                val delegate = listenerWeakRef?.get()
                if (delegate != null) {
                    callback(delegate)
                }
            } catch (ex: Throwable) {
                deviceDelegate.onError(null, ex)
                handle(ex)
            }
        }
    }

    protected fun notifyListenersBlocking(callback: (BELRIVIOEventHandler) -> Unit) {
        // blocks the current thread until all listeners are notified
        listeners.withLockBlocking { INIMMSTAConnectionManagerNotifyListenersBlocking(deviceDelegate, callback)(it) }
    }

    open fun close(): Task<*> {
        // close the connections of all connected devices
        return Task.whenTasks(currentDevices.connectedDevices.map { it.closeConnection(false) })
    }
}
