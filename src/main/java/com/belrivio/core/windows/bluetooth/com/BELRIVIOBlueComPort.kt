package com.belrivio.core.windows.bluetooth.com

import com.belrivio.core.shared.data.ensureNeverFrozen
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.scanner.ScanCallback
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.ComPortInvalidStateException
import com.belrivio.core.shared.exception.nimmstablue.ComPortConnectedToOtherDeviceException
import com.belrivio.core.shared.exception.nimmstablue.BELRIVIOBlueException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TaskPlatform
import com.belrivio.core.shared.promise.runBlocking
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.belrivio.core.windows.bluetooth.BelrivioBlueCodes
import com.belrivio.core.windows.bluetooth.BelrivioBlueWrapper
import com.soywiz.klock.DateTime
import com.soywiz.korio.async.async
import com.soywiz.korio.async.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The COM port to which the BELRIVIOBlue Stick is connected. Used to communicate with the stick.
 */
class BELRIVIOBlueComPort(val scannerId: Int) {

    companion object {
        private const val TAG = "ComPort"
    }

    enum class ComPortState {
        CLOSED,
        CLOSING,
        OPEN,
        SCANNING,
        CONNECTED,
        CHECKING_UPDATE,
        UPDATING
    }

    var comPortDongleVersion: Version? = null
        internal set

    /** the callback to connect to the device if connected */
    private var connectedHandler: BELRIVIOBlueComPortConnectedHandler? = null

    /** the callback to instantly stop the scanning if needed */
    private var scannerHandler: BELRIVIOBlueComPortScanningHandler? = null

    /**
     * The current state of the ComPort.
     * Is used internally to ensure a save usage.
     */
    var state: ComPortState = ComPortState.CLOSED
        internal set(value) {
            Log.d(TAG, "State changed from $field to $value")
            field = value
        }

    /** single-threaded scope on which all calls into the BELRIVIOBlue library are run */
    internal val thread = TaskPlatform.createSingleThreadedCoroutineScope()

    private val mutex = Mutex()

    init {
        //first make sure that state is correct
        runBlocking { BelrivioBlueWrapper.closeScanner(scannerId) }
        ensureNeverFrozen(this)
    }

    /**
     * Returns the lock for the COMPort.
     * The lock must be held if you want to change the current connection.
     */
    suspend fun <R> withLock(callback: suspend (BELRIVIOBlueComPort) -> R): R {
        // The mutex is not reentrant, so calling withLock again from inside the callback suspends
        // forever.
        mutex.lock()
        try {
            return callback(this@BELRIVIOBlueComPort)
        }
        finally {
            mutex.unlock()
        }
    }

    /**
     * This method opens the COM port, receives information from the BLE stick and puts the COM port into the open state.
     */
    fun open(): Task<Unit> = Task {
        // open is a no-op unless the port is CLOSED, so repeated calls do nothing.
        if (state != ComPortState.CLOSED)
            return@Task
        Log.d(TAG, "Opening COMPort... Current State: $state")
        val openStart = DateTime.now()
        // If the task is cancelled, the scanner is closed on the library thread. The listener is
        // removed in finally so it cannot fire after open finishes.
        val handler = cancellationToken.listen { thread.launch { BelrivioBlueWrapper.closeScanner(scannerId) } }
        try {
            handleError(thread.async { BelrivioBlueWrapper.findScanner(scannerId) }.await())
            handleError(thread.async { BelrivioBlueWrapper.deviceScanEnable(scannerId, false) }.await())

            //find out the dongle firmware version
            val version = thread.async { BelrivioBlueWrapper.getDongleBLEVersion(scannerId, 100) }.await()
            // On a nonzero error code, comPortDongleVersion keeps its previous value and the port
            // still becomes OPEN.
            if (version.errorCode == 0) {
                Log.d(TAG, "Got Version result ${version.version?.decodeToString()}")
                comPortDongleVersion = (version.version?.decodeToString() ?: "1.0").let {
                    // The whole decoded string must start with "#version". For example, "#version
                    // 2.1-3 build" gives "2.1-3", and anything else falls back to "1.0".
                    val v =  Regex("""#version\s*([0-9\.\-]+)[\s\S]*?""").matchEntire(it)?.groups?.get(1)?.value ?: "1.0"
                    Version(v)
                }
            }
            else
                Log.d(TAG, "Got error for Version result ${version.errorCode}")

            state = ComPortState.OPEN
            Log.d(TAG, "COMPort found with BLE Stick with Version ${comPortDongleVersion} in ${DateTime.now().unixMillisLong - openStart.unixMillisLong}ms")
        }
        finally {
            handler.close()
        }
    }

    /**
     * If true, the com port is available for scanning.
     */
    fun isAvailableForScanning(): Boolean = state == ComPortState.CLOSED || state == ComPortState.OPEN || state == ComPortState.SCANNING

    /**
     * Shortcut to connect directly and not wait until we scan until the device.
     */
    fun connectDirect(deviceAddress: DeviceAddress): Task<UARTServiceInterface> = Task {
        // A repeated connect to the same address while connected returns the existing handler. A
        // different address falls through to the state check and throws.
        if (state == ComPortState.CONNECTED && connectedHandler?.deviceAddress == deviceAddress)
            return@Task connectedHandler!!

        if (state != ComPortState.SCANNING && state != ComPortState.OPEN)
            throw ComPortInvalidStateException(state, "Invalid State \"$state\" of ComPort to call connectDirect. Must be SCANNING or OPEN.")

        if (state == ComPortState.SCANNING) {
            //close the previous scanner
            scannerHandler?.callback?.onScanFailed(ComPortConnectedToOtherDeviceException())
            stopScanning()
        }

        connectedHandler = BELRIVIOBlueComPortConnectedHandler(this@BELRIVIOBlueComPort, thread, deviceAddress)
        state = ComPortState.CONNECTED
        connectedHandler!!
    }

    /**
     * Starts the scanning for the device.
     * The callback gets also called if any error happen.
     * It is always possible, that the scanning gets stopped. This happens when a second device is trying to connect.
     */
    fun startScanning(scanner: BELRIVIODeviceScanner, callback: ScanCallback) {
        try {
            if (state != ComPortState.OPEN)
                throw ComPortInvalidStateException(state, "Invalid State \"$state\" of ComPort to call startScanning. Must be OPEN.")

            // Any handler left over while OPEN is stopped before a new one replaces it.
            scannerHandler?.let {
                it.stopScanning()
                scannerHandler = null
            }

            scannerHandler = BELRIVIOBlueComPortScanningHandler(
                this, thread, scanner, callback
            )
            state = ComPortState.SCANNING
        }
        catch (e: Throwable) {
            // Errors go to the callback instead of being thrown. An invalid state leaves any
            // existing scan untouched; otherwise stopScanning only acts if the state reached SCANNING.
            if (e !is ComPortInvalidStateException)
                stopScanning()
            callback.onScanFailed(e)
        }
    }

    /**
     * If the app was scanning, it will stop the scanning process. The state is changed to OPEN.
     */
    fun stopScanning() {
        if (state != ComPortState.SCANNING)
            return

        scannerHandler?.stopScanning()
        scannerHandler = null
        state = ComPortState.OPEN
    }

    /**
     * Disconnects the device.
     * Disconnects the bluetooth connection cleanly.
     */
    fun closeConnection(reason: BluetoothDisconnectedException.Reason? = BluetoothDisconnectedException.Reason.USER_INITIATED): Task<Unit> = Task {
        closeConnectionInternal(reason).await()
    }

    /**
     * Internal method for closing the connection.
     */
    private fun closeConnectionInternal(reason: BluetoothDisconnectedException.Reason?): Task<Unit> = Task {
        if (state != ComPortState.CONNECTED)
            return@Task

        Log.d(TAG, "Closing connection due to $reason")
        // Moving to CLOSING first makes any nested closeConnectionInternal call, such as one from
        // handleError, return early because the state is no longer CONNECTED.
        state = ComPortState.CLOSING
        try {
            connectedHandler!!.closeInternalConnection(reason ?: BluetoothDisconnectedException.Reason.USER_INITIATED).await()
        }
        catch (e: Throwable) {
            // The port is closed whether or not the device disconnect succeeds. A failure is still
            // rethrown afterwards.
            closePort()
            throw e
        }
        closePort()
    }

    fun close(): Task<Unit> = Task {
        if (state == ComPortState.SCANNING)
            stopScanning()
        if (state == ComPortState.CONNECTED)
            // cancelOn ties the inner close to this task's cancellation. throwIfCancel then stops
            // a cancelled close before closePort, so the port is not closed in that case.
            closeConnectionInternal(BluetoothDisconnectedException.Reason.USER_INITIATED).cancelOn(this).await()
        throwIfCancel()
        closePort()
    }

    /**
     * Will check for a new BLE dongle update.
     */
    fun checkForUpdate(): Task<Unit> = Task {
        if (state != ComPortState.OPEN)
            throw InvalidStateException("COM Port update is only possible in the OPEN state. It is not available if you are SCANNING or are already CONNECTED.")
        state = ComPortState.CHECKING_UPDATE
        BelrivioBlueWrapper.checkForUpdate(this@BELRIVIOBlueComPort).await()
        //reopen the stick if we have NOT updated it
        if (state == ComPortState.CHECKING_UPDATE)
            state = ComPortState.OPEN
        open().await()
    }

    /**
     * Will only close the port. It will not close the connection before.
     */
    internal suspend fun closePort() {
        val oldState = state
        try {
            if (state != ComPortState.CLOSED) {
                state = ComPortState.CLOSING
                // join waits until closeScanner has finished on the library thread before CLOSED
                // is set.
                thread.launch { BelrivioBlueWrapper.closeScanner(scannerId) }.join()
            }
            state = ComPortState.CLOSED
        }
        catch (t: Throwable) {
            // Restores the state captured before CLOSING, so a failed closeScanner leaves the
            // previous state rather than CLOSING.
            state = oldState
            throw t
        }
    }


    /**
     * Checks for error and throws proper errors.
     */
    internal fun handleError(resultCode: Int) {
        if (resultCode == BelrivioBlueCodes.NIMERR_OK.code)
            return
        val exception = BELRIVIOBlueException.Factory.factory(resultCode)
        // Ignorable codes are treated like success and nothing is thrown.
        if (exception.isIgnorable()) {
            Log.d(TAG, "Ignoring BELRIVIOBlue Exception $exception")
            return
        }
        // Connection-lost errors while CONNECTED start closing the connection. They then surface
        // as BluetoothDisconnectedException wrapping the original exception.
        if (exception.connectionLost && state == ComPortState.CONNECTED) {
            Log.d(TAG, "Closing connection due to error $exception")
            closeConnectionInternal(exception.connectionLostReason!!)
            throw BluetoothDisconnectedException(resultCode, exception.connectionLostReason!!, "Device Disconnected", exception)
        }
        throw exception
    }

    /**
     * This method can be used to update the dongle with a new firmware.
     */
    fun updateDongle(path: String, filename: String): Task<Unit> = Task {
        // CHECKING_UPDATE is accepted so an update can be started while checkForUpdate is running.
        if (state != ComPortState.OPEN && state != ComPortState.CHECKING_UPDATE)
            throw InvalidStateException("COM-Port Update is only possible in OPEN state without scanning nor connected.")
        state = ComPortState.UPDATING
        Log.d(TAG, "Updating dongle version with file $filename in folder $path")
        val retVal = thread.async { BelrivioBlueWrapper.updateDongleVersion(scannerId, path, filename) }.await()
        Log.d(TAG, "Updating dongle complete. Reopening...")
        closePort()
        open().await()
        // The error code is checked only after the state is set back to OPEN and open has run, so
        // a failed update does not leave the port in UPDATING.
        if (retVal != 0)
            throw BELRIVIOBlueException(retVal)
    }

    override fun toString(): String {
        return scannerId.toString()
    }

    /**
     * Equality and hash depend only on scannerId, so two instances for the same id are
     * interchangeable as keys.
     */
    override fun hashCode(): Int {
        return scannerId
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is BELRIVIOBlueComPort)
            false
        else
            other.scannerId == scannerId
    }
}
