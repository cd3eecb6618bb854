/*
 * Adapts a COM-port dongle link for one device address to the UART service interface, running
 * every BelrivioBlueWrapper call on the blueThread scope. enableNotifications connects directly
 * and then starts a polling loop that reads data and hands it to the delegate while connected
 * stays true. send and the polling loop lock the same Mutex, so a write and a read never overlap,
 * and they share connected, errorTries, isConnecting and lastDisconnectCode.
 * closeInternalConnection cancels the poll task, disconnects the scanner and closes the port, and
 * it sets connected to false and notifies the delegate whether or not that succeeds.
 */
package com.belrivio.core.windows.bluetooth.com

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException.Reason
import com.belrivio.core.shared.exception.nimmstablue.BELRIVIOBlueException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.uart.UARTServiceDelegate
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.belrivio.core.windows.bluetooth.BelrivioBlueWrapper
import com.soywiz.klock.DateTime
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import com.soywiz.korio.async.async
import com.soywiz.korio.async.delay as korioDelay
import com.soywiz.korio.lang.InvalidArgumentException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BELRIVIOBlueComPortConnectedHandler(
    private val comPort: BELRIVIOBlueComPort,
    private val blueThread: CoroutineScope,
    override val deviceAddress: DeviceAddress
) : UARTServiceInterface {
    
    override var communicationModuleVersion: Version? = null

    override val allowChangeTerminator: Boolean
        get() {
            val communicationModuleVersion = this.communicationModuleVersion
            // A null version gives false. Otherwise the version must compare above 5.0 and also
            // have a build number of at least 352.
            return communicationModuleVersion != null && communicationModuleVersion > Version(
                "5.0"
            ) && communicationModuleVersion.buildNumber >= 352
        }

    override val connectionService: BELRIVIOBlueComPort = comPort

    override fun changeTerminator(newTerminator: Byte): Task<Unit> = Task {
        // Any byte outside allowedTerminator fails the task, and the current terminator stays
        // unchanged.
        if(!allowedTerminator.contains(newTerminator)) throw InvalidArgumentException("Currently Windows only supports the following Terminators: $allowedTerminator")
        terminator = newTerminator
        Log.d(TAG, "Changed Terminator to $newTerminator")
    }

    override var delegate: UARTServiceDelegate? = null
    /**
     * Starts true, and only this class can clear it: on a failed enableNotifications or in
     * closeInternalConnection.
     */
    override var connected = true
        get() = field
        private set

    override val protocolLog: String = ""

    /**
     * Records when the previous send finished and is read only by the throttle for old dongles.
     */
    private var lastSend: DateTime? = null

    override var terminator: Byte = '\r'.toByte()

    override fun send(
        message: EncodedMessage,
        highPriority: Boolean,
        cancellationToken: CancellationToken?
    ): Task<Unit> = Task {
        // If nothing was recorded, the exception reports code 0 and DEVICE_INITIATED.
        if(!connected) throw BluetoothDisconnectedException(lastDisconnectCode ?: 0, lastDisconnectReason ?: Reason.DEVICE_INITIATED, "Device Disconnected")
        // The polling loop holds this same lock around each read, so a send waits for any read in
        // progress.
        mutex.withLock {
            try {
                cancellationToken?.throwIfCancel()
                val comPortDongleVersion = comPort.comPortDongleVersion
                if (comPortDongleVersion != null) {
                    // Dongles below version 1.2 need a minimum interval between two sends
                    if (comPortDongleVersion.compareTo(Version("1.2")) == -1 && lastSend != null) {
                        val interval = DateTime.now() - lastSend!!
                        if (interval < SAFETY_INTERVAL_OLD_VERSION) {
                            // Measures from now again, so time spent since the check is not waited
                            // twice. For example, a last send 50 ms ago gives a wait of 200 - 50 =
                            // 150 ms.
                            val waiting = SAFETY_INTERVAL_OLD_VERSION - (DateTime.now() - lastSend!!)
                            korioDelay(waiting)
                        }
                    }
                }
                val start = DateTime.now()
                Log.d(TAG, "Sending $message")
                comPort.handleError(
                    blueThread.async {
                        BelrivioBlueWrapper.sendData(
                            comPort.scannerId,
                            message.byteArray
                        )
                    }.await()
                )
                // Set after the wrapper call returns, so the throttle interval counts from the end
                // of the previous send.
                lastSend = DateTime.now()
                val duration = DateTime.now().unixMillisLong - start.unixMillisLong
                if(duration > 2) Log.d(TAG,"[Slow] Send Successful of ${message.toList()} in $duration ms")
            } catch (e: BELRIVIOBlueException) {
                // Stores the wrapper's code so that a later send after disconnection can report
                // it.
                lastDisconnectCode = e.belrivioBlueCode
                throw e
            }
        }
    }

    override fun enableNotifications(): Task<Unit> = Task {
        try {
            // Stays true until the poll loop receives a packet longer than 5 bytes. While it is
            // true, connection-lost errors are tolerated for a short grace window.
            isConnecting = true
            comPort.handleError(blueThread.async {
                BelrivioBlueWrapper.connectDirect(
                    comPort.scannerId,
                    deviceAddress.belrivioBlueVersion
                )
            }.await())
            // Has to be set before startFetching, because the poll loop dereferences it with !!
            // once its error retries are used up while connecting.
            lastConnectedDate = DateTime.now()
            startFetching()
            delegate?.didConnect()
        } catch (e: Throwable) {
            connected = false
            closeConnection()
            throw e
        }
    }

    /**
     * Always yields null. The version is not queried on this transport.
     */
    override fun communicationModuleVersion(): Task<String?> = Task { null }

    override fun closeConnection(reason: Reason?): Task<Unit> = comPort.closeConnection(reason)

    companion object {
        val TAG = BELRIVIOBlueComPortConnectedHandler::class.simpleName!!
        val SAFETY_INTERVAL_OLD_VERSION = 200.milliseconds
        val RECEIVE_INTERVAL = 5.milliseconds
        val MAX_CONNECT_TIME = 5.seconds
        const val MAX_PACKET_SIZE = 244
        const val MAX_ERROR_TRIES = 40
    }

    private val mutex = Mutex()
    /**
     * Allows only one request to be outstanding before an acknowledgement.
     */
    override val maxNumberOfRequestsWithoutAck: Int = 1
    override val maxPacketSize: Int
        get() = MAX_PACKET_SIZE

    val allowedTerminator = setOf('\u0000'.toByte(), '\r'.toByte(), '\n'.toByte())

    private var isConnecting = false
    private var errorTries = 0
    private var lastDisconnectCode: Int? = null
    private var connectTry = 0
    private var lastConnectedDate: DateTime? = null
    private var fetchTask: Task<Unit>? = null
    private var lastDisconnectReason: Reason? = null

    /**
     * Each pass reads under the mutex, then branches on the sign of the result code.
     */
    internal fun startFetching(){
        fetchTask = Task {
            while (connected) {
                try {
                    val result = mutex.withLock {
                        blueThread.async { BelrivioBlueWrapper.getData(comPort.scannerId) }.await()
                    }
                    when {
                        // A negative code is an error. Ignorable errors loop straight back without
                        // a pause.
                        result.errorCode < 0 -> {
                            val error = BELRIVIOBlueException.Factory.factory(result.errorCode)
                            if(!error.isIgnorable()) {
                                // Non-ignorable errors are retried up to 40 times with a 5 ms
                                // pause each. At the limit the error is thrown unless it is a
                                // connection loss that arrives while connecting and within 5 s of
                                // the connect. The counter is not reset here, so the next error
                                // reaches this check again at once.
                                if (errorTries == MAX_ERROR_TRIES) {
                                    if(!(isConnecting && error.connectionLost && DateTime.now() - lastConnectedDate!! <= MAX_CONNECT_TIME)) throw error
                                } else {
                                    errorTries++
                                    korioDelay(RECEIVE_INTERVAL)
                                    continue
                                }
                            }
                        }
                        // A positive code means data was read, which resets the retry counter.
                        result.errorCode > 0 -> {
                            errorTries = 0
                            result.data?.let {
                                if (it.size > 5) isConnecting = false
                                Log.d(TAG, "Got data ${it.toList()}")
                                delegate?.didReceive(EncodedMessage(it))
                                // Yields between packets so that other coroutines can run.
                                delay(1)
                            }
                        }
                        // A zero code means nothing was waiting, so the loop sleeps
                        // RECEIVE_INTERVAL before polling again.
                        result.errorCode == 0 -> {
                            errorTries = 0
                            korioDelay(RECEIVE_INTERVAL)
                        }
                    }
                } catch (e: Throwable) {
                    // Every failure reaches the delegate. The loop then continues for as long as
                    // connected is still true.
                    delegate?.onError(e)
                    if (e is BELRIVIOBlueException) {
                        lastDisconnectCode = e.belrivioBlueCode
                        // Only a lost connection triggers a close. Other wrapper errors just
                        // record their code.
                        if (e.connectionLost) closeConnection(e.connectionLostReason)
                    }
                }
            }
        }
    }

    internal fun closeInternalConnection(reason: Reason): Task<Unit> = Task {
        // Stored first, so a send made during or after the close reports this reason.
        lastDisconnectReason = reason
        // Stops polling before the disconnect, so no read competes with it.
        fetchTask?.cancel()
        try {
            comPort.handleError(
                blueThread.async {
                    BelrivioBlueWrapper.disconnectScanner(
                        comPort.scannerId
                    )
                }.await())
            comPort.closePort()
        } catch (e: Throwable) {
            connected = false
            delegate?.didDisconnect(reason)
            throw e
        }
        connected = false
        delegate?.didDisconnect(reason)
    }

}
