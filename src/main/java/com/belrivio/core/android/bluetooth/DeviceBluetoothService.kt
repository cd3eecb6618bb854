package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.android.uart.AtomicBuffer
import com.belrivio.core.android.util.uuid
import com.belrivio.core.shared.exception.bluetooth.BluetoothCharacteristicMissingProperties
import com.belrivio.core.shared.exception.bluetooth.BluetoothConnectException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.BluetoothGattException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotConnectedException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * GATT connection to one BLE device. One GATT operation runs at a time (awaitSlotForGATT); each
 * waits for its callback through a deferred. Events go to the delegate.
 * @param triggerReconnectInBackground passed to connectGatt as autoConnect, so the system
 * reconnects the device in the background and the GATT object is kept after a disconnect.
 */
class DeviceBluetoothService(
    private val context: Context,
    address: String,
    private val triggerReconnectInBackground: Boolean = true
) {
    companion object {
        val TAG: String = DeviceBluetoothService::class.simpleName!!
        const val RETRY_TIMEOUT = 1000L
        const val RETRY_INTERVAL = 100L
        const val MAX_LOGS_TO_STORE = 100
        val BOND_TIMEOUT = 30.seconds
        val CONNECT_TIMEOUT = 10.seconds
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun adapter(context: Context): BluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        /**
         * One service (not connected) per HS50 bonded with this phone (name "HS 50…", as checked in
         * BELRIVIODevice); other bonded devices of the phone are left out.
         */
        fun getBondedDevices(context: Context): List<DeviceBluetoothService> =
            adapter(context).bondedDevices.filter { it.name?.startsWith("HS 50") == true }
                .map { DeviceBluetoothService(context, it.address, false) }
    }

    val bleDevice: BluetoothDevice = adapter(context).getRemoteDevice(address)
    var delegate: DeviceBluetoothServiceDelegate? = null
    var mBluetoothGatt: BluetoothGatt? = null
        private set
    var isConnected = false
        private set
    var currentMTU = 23
        private set
    var lastDisconnectReason: BluetoothDisconnectedException.Reason? = null
        private set
    val isBonded: Boolean
        get() = bleDevice.bondState == BluetoothDevice.BOND_BONDED
    var characteristicTimeout: TimeSpan = 5.seconds

    private val log = AtomicBuffer<String>()
    val protocolLog: String
        get() = log.joinToString("\n\r")

    private val gattMutex = Mutex()
    private var connectDeferred: CompletableDeferred<Unit>? = null
    private var servicesDiscovered = false
    private var highPriorityRequested = false
    // the platform's, as the connection manager and the module use (BLEConnectFactory keeps the first context)
    private val highPriorityHandler get() = AndroidPlatform.platform.highPriorityHandler
    internal var serviceDiscoveryDeferred = CompletableDeferred<Unit>()
    internal var readRemoteRssiDeferred: CompletableDeferred<Int>? = null
    private var mtuDeferred: CompletableDeferred<Unit>? = null
    internal val characteristicWriteDeferredObjects: MutableMap<String, CompletableDeferred<Unit>> = ConcurrentHashMap()
    internal val characteristicReadDeferredObjects: MutableMap<String, CompletableDeferred<ByteArray>> = ConcurrentHashMap()
    private val descriptorWriteDeferredObjects: MutableMap<String, CompletableDeferred<Unit>> = ConcurrentHashMap()
    private val characteristicListeners = ConcurrentHashMap<UUID, MutableList<(BluetoothGatt, BluetoothGattCharacteristic) -> Unit>>()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            log("Connection state changed to $newState, status $status")
            delegate?.onConnectionStateChange(gatt, status, newState)
            if (gatt != mBluetoothGatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                isConnected = true
                connectDeferred?.complete(Unit)
                delegate?.didConnect()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                val reason = lastDisconnectReason ?: when {
                    !adapter(context).isEnabled -> BluetoothDisconnectedException.Reason.BLUETOOTH_DISABLED
                    !isConnected -> BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT
                    status == 8 /* GATT_CONN_TIMEOUT */ -> BluetoothDisconnectedException.Reason.DEVICE_TIMEOUT
                    status == 22 /* GATT_CONN_TERMINATE_LOCAL_HOST */ -> BluetoothDisconnectedException.Reason.OS_INITIATED
                    // a link lost with a GATT error status (e.g. 133 GATT_ERROR), not ended by the device
                    status != BluetoothGatt.GATT_SUCCESS && status != 19 /* GATT_CONN_TERMINATE_PEER_USER */ -> BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT
                    else -> BluetoothDisconnectedException.Reason.DEVICE_INITIATED
                }
                if (!triggerReconnectInBackground) {
                    mBluetoothGatt = null
                    gatt.close()
                }
                handleDisconnect(reason, status)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("Services discovered")
                servicesDiscovered = true
                serviceDiscoveryDeferred.complete(Unit)
            } else {
                serviceDiscoveryDeferred.completeExceptionally(BluetoothException("Discovering services failed", status))
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val deferred = characteristicReadDeferredObjects[characteristic.uuid.toString()] ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deferred.complete(characteristic.value ?: byteArrayOf())
            } else {
                deferred.completeExceptionally(BluetoothGattException(status, characteristic.uuid.uuid(), "Reading value failed"))
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val deferred = characteristicWriteDeferredObjects[characteristic.uuid.toString()] ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deferred.complete(Unit)
            } else {
                deferred.completeExceptionally(BluetoothGattException(status, characteristic.uuid.uuid(), "Writing value failed"))
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val characteristic = descriptor.characteristic
            val deferred = descriptorWriteDeferredObjects[characteristic.uuid.toString()] ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deferred.complete(Unit)
            } else {
                deferred.completeExceptionally(BluetoothGattException(status, characteristic.uuid.uuid(), "Writing notification descriptor failed"))
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            delegate?.onCharacteristicChanged(gatt, characteristic)
            characteristicListeners[characteristic.uuid]?.toList()?.forEach { it(gatt, characteristic) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("MTU changed to $mtu")
                currentMTU = mtu
                mtuDeferred?.complete(Unit)
            } else {
                mtuDeferred?.completeExceptionally(BluetoothException("Requesting MTU failed", status))
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readRemoteRssiDeferred?.complete(rssi)
            } else {
                readRemoteRssiDeferred?.completeExceptionally(BluetoothException("Reading RSSI failed", status))
            }
        }
    }

    /**
     * Marks the service disconnected, fails every pending operation and tells the delegate once.
     */
    private fun handleDisconnect(reason: BluetoothDisconnectedException.Reason, status: Int) {
        val wasConnected = synchronized(this) {
            val was = isConnected
            isConnected = false
            was
        }
        servicesDiscovered = false
        // High priority is switched off on this phone once a link that asked for it fails with an
        // error status; not when the user, the app or the device ends it.
        if (highPriorityRequested && reason.isConnectError && status != BluetoothGatt.GATT_SUCCESS) {
            highPriorityHandler.markHighPriorityNotSupportedDueToConnectErrors()
        }
        highPriorityRequested = false
        val exception = BluetoothDisconnectedException(status, reason, "Disconnected from ${bleDevice.address} due to $reason")
        connectDeferred?.completeExceptionally(exception)
        serviceDiscoveryDeferred.completeExceptionally(exception)
        mtuDeferred?.completeExceptionally(exception)
        readRemoteRssiDeferred?.completeExceptionally(exception)
        characteristicWriteDeferredObjects.values.forEach { it.completeExceptionally(exception) }
        characteristicReadDeferredObjects.values.forEach { it.completeExceptionally(exception) }
        descriptorWriteDeferredObjects.values.forEach { it.completeExceptionally(exception) }
        if (wasConnected) {
            log("Disconnected due to $reason")
            delegate?.didDisconnect(reason)
        }
    }

    /**
     * Starts connecting (or reconnecting); the task completes once the device is connected.
     */
    fun connect(): Task<Unit> {
        if (isConnected) return Task { }
        val deferred = connectDeferred?.takeIf { it.isActive } ?: CompletableDeferred<Unit>().also { connectDeferred = it }
        lastDisconnectReason = null
        log("Connect")
        val gatt = mBluetoothGatt
        if (gatt == null) {
            mBluetoothGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bleDevice.connectGatt(context, triggerReconnectInBackground, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                bleDevice.connectGatt(context, triggerReconnectInBackground, gattCallback)
            }
            if (mBluetoothGatt == null) deferred.completeExceptionally(BluetoothConnectException(bleDevice.address))
        } else if (!gatt.connect()) {
            deferred.completeExceptionally(BluetoothConnectException(bleDevice.address))
        }
        return Task(deferred)
    }

    fun disconnectAndClose(reason: BluetoothDisconnectedException.Reason = BluetoothDisconnectedException.Reason.USER_INITIATED): Task<Unit> = Task {
        log("Disconnect and close due to $reason")
        lastDisconnectReason = reason
        val gatt = mBluetoothGatt
        mBluetoothGatt = null
        gatt?.disconnect()
        gatt?.close()
        // close() stops the callbacks, so the disconnect is reported here.
        handleDisconnect(reason, BluetoothGatt.GATT_SUCCESS)
    }

    fun createBond(): Task<Unit> = Task { task ->
        if (isBonded) return@Task
        log("Create bond")
        if (bleDevice.bondState != BluetoothDevice.BOND_BONDING && !bleDevice.createBond()) {
            throw BluetoothException("Could not create bond with ${bleDevice.address}")
        }
        var sawBonding = false
        for (i in 0 until (BOND_TIMEOUT.millisecondsLong / RETRY_INTERVAL)) {
            when (bleDevice.bondState) {
                BluetoothDevice.BOND_BONDED -> {
                    log("Bond created")
                    return@Task
                }
                BluetoothDevice.BOND_BONDING -> sawBonding = true
                // back to no bond after bonding: the pairing was refused or failed
                else -> if (sawBonding) break
            }
            task.throwIfCancel()
            Task.sleep(RETRY_INTERVAL).cancelOn(task).await()
        }
        throw BluetoothException("Could not create bond with ${bleDevice.address}")
    }

    fun unpairDevice(): Task<Unit> = Task {
        log("Remove bond")
        if (bleDevice.bondState != BluetoothDevice.BOND_NONE && !DeviceUtil.unpairDevice(bleDevice)) {
            throw BluetoothException("Could not unpair device ${bleDevice.address}")
        }
    }

    fun requestMtu(mtu: Int): Task<Unit> = Task { task ->
        throwIfDisconnected()
        awaitSlotForGATT {
            val deferred = CompletableDeferred<Unit>()
            mtuDeferred = deferred
            try {
                retry(task.cancellationToken) {
                    if (!mBluetoothGatt!!.requestMtu(mtu)) throw BluetoothException("Could not request MTU $mtu")
                }
                Task(deferred).cancelAfter(characteristicTimeout).cancelOn(task).await()
            } catch (e: Throwable) {
                deferred.completeExceptionally(e)
                throw e
            }
        }
    }

    /**
     * Asks for the high priority connection interval once per connection, where the phone model
     * allows it (HighPriorityHandler).
     */
    fun requestHighPriority() {
        if (highPriorityRequested || !isConnected || !highPriorityHandler.shouldSupportHighPriority()) return
        highPriorityRequested = mBluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) ?: false
    }

    fun getSupportedGattServices(): Task<List<BluetoothGattService>> = Task { task ->
        if (!isConnected) {
            connectDeferred?.let { Task(it).cancelAfter(CONNECT_TIMEOUT, BluetoothException("Connecting timed out")).cancelOn(task).await() }
        }
        throwIfDisconnected()
        if (!servicesDiscovered) discoverServices(task)
        throwIfDisconnected()
        mBluetoothGatt?.services?.takeIf { it.isNotEmpty() } ?: throw BluetoothException("No services found on ${bleDevice.address}")
    }

    fun discoverServices(): Task<Unit> = Task { discoverServices(it) }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray): Task<Unit> = Task {
        writeCharacteristic(it, value, characteristic)
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Task<ByteArray> = Task {
        readCharacteristic(characteristic, it)
    }

    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Task<Unit> = Task { task ->
        if (!isConnected) throw BluetoothNotConnectedException("Want to set notification of ${characteristic.uuid}")
        if (!isCharacteristicNotifiable(characteristic)) {
            throw BluetoothCharacteristicMissingProperties(characteristic.uuid.uuid(), "Characteristic ${characteristic.uuid} is not notifiable.")
        }
        awaitSlotForGATT {
            val gatt = mBluetoothGatt ?: throw BluetoothNotConnectedException("Want to set notification of ${characteristic.uuid}")
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                throw BluetoothGattException(-1, characteristic.uuid.uuid(), "Setting notification failed")
            }
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return@awaitSlotForGATT
            descriptor.value = when {
                !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            val deferred = getDeferred(descriptorWriteDeferredObjects, characteristic.uuid.toString())
            try {
                retry(task.cancellationToken) {
                    if (!gatt.writeDescriptor(descriptor)) {
                        throw BluetoothGattException(-1, characteristic.uuid.uuid(), "Writing notification descriptor failed")
                    }
                }
                Task(deferred).cancelAfter(characteristicTimeout).cancelOn(task).await()
            } catch (e: Throwable) {
                deferred.completeExceptionally(e)
                throw e
            }
        }
    }

    /**
     * Calls the listener on every change notification of the characteristic.
     */
    fun listenForCharacteristic(characteristic: BluetoothGattCharacteristic, listener: (BluetoothGatt, BluetoothGattCharacteristic) -> Unit) {
        characteristicListeners.getOrPut(characteristic.uuid) { java.util.Collections.synchronizedList(mutableListOf()) }.add(listener)
    }

    fun isCharacteristicWritable(characteristic: BluetoothGattCharacteristic) =
        characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    fun isCharacteristicReadable(characteristic: BluetoothGattCharacteristic) =
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0

    fun isCharacteristicNotifiable(characteristic: BluetoothGattCharacteristic) =
        characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

    fun getExceptionIfDisconnected(): Throwable? = if (isConnected) null else BluetoothDisconnectedException(
        0, lastDisconnectReason ?: BluetoothDisconnectedException.Reason.UNKNOWN, "Device ${bleDevice.address} is not connected"
    )

    fun throwIfDisconnected() {
        getExceptionIfDisconnected()?.let { throw it }
    }

    /**
     * Runs block once no other GATT operation runs; Android handles one at a time.
     */
    internal suspend fun <T> awaitSlotForGATT(block: suspend () -> T): T = gattMutex.withLock { block() }

    /**
     * A new deferred stored under key, unless an unfinished one is stored there already.
     */
    internal fun <T> getDeferred(map: MutableMap<String, CompletableDeferred<T>>, key: String): CompletableDeferred<T> =
        map[key]?.takeIf { it.isActive } ?: CompletableDeferred<T>().also { map[key] = it }

    fun log(log: String) {
        Log.d(TAG, log)
        val format = SimpleDateFormat("dd MMM yyyy HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
        this.log.add("[${format.format(Date())} GMT] [${bleDevice.address}] $log")
        this.log.popUntilMax(MAX_LOGS_TO_STORE)
    }
}

/**
 * Runs block until it returns without throwing, waiting RETRY_INTERVAL between tries; after
 * RETRY_TIMEOUT / RETRY_INTERVAL failed retries, or on cancellation, the last error is thrown.
 * @return the number of failed tries before the success (0 when the first try worked).
 */
internal suspend fun retry(cancellationToken: CancellationToken, block: suspend () -> Unit): Int {
    var failures = 0
    while (true) {
        cancellationToken.throwIfCancel()
        try {
            block()
            return failures
        } catch (e: Throwable) {
            if (++failures > DeviceBluetoothService.RETRY_TIMEOUT / DeviceBluetoothService.RETRY_INTERVAL) throw e
        }
        Task.sleep(DeviceBluetoothService.RETRY_INTERVAL).await()
    }
}
