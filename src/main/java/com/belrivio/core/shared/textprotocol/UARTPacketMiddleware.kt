/*
 * Sits between a UART service and its delegate. It joins incoming byte chunks into messages split
 * at a terminator byte, and on sending it appends that terminator and checks the size. didReceive
 * queues each chunk in an unbounded channel, and a background task started in init drains that
 * channel and starts itself again after any error. Connection callbacks pass straight through, and
 * a disconnect resets the terminator to carriage return. Sent and received messages go to the
 * platform log and to a capped, lock-guarded list that protocolLog joins with the inner service's
 * log.
 */
package com.belrivio.core.shared.textprotocol

import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.data.popUntilMax
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.uart.UARTServiceDelegate
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version

import com.soywiz.klock.DateTime

import kotlinx.coroutines.channels.Channel

/**
 * The UARTPacketMiddleware is an intermediary layer that handles:
 * Divides up incoming messages into packets based on the terminators
 *
 * @param uartService internal service on which communication is based on
 */
public class UARTPacketMiddleware constructor(private val uartService: UARTServiceInterface) :
    UARTServiceInterface,
    UARTServiceDelegate {
    /**
     * Property initializers run before the init block, so this keeps the inner service's old
     * delegate as the outer delegate before init puts this object in its place.
     */
    override var delegate: UARTServiceDelegate? = uartService.delegate
        set(value) {
            field = value
        }
    /**
     * The capacity is unlimited, so offer in didReceive hands each chunk over without suspending,
     * and parsing happens only on the background task.
     */
    private var receiveBuffer = Channel<EncodedMessage>(Channel.UNLIMITED)

    /**
     * The terminator sign until which each packet is read in.
     */
    override var terminator: Byte = '\r'.toByte()
        private set
    /**
     * Guarded by the AtomicVar lock, because log can be called from the parsing task and from send
     * at the same time.
     */
    private val log = AtomicVar<ArrayList<String>>(arrayListOf())
    override var communicationModuleVersion: Version? = null

    init {
        uartService.delegate = this
        startCheckPacketTask()
    }

    public companion object {
        private val TAG = UARTPacketMiddleware::class.simpleName!!
        /**
         * The limit includes the terminator, so a 246-byte message plus terminator (247) is
         * accepted, while a 247-byte message (248) is rejected.
         */
        private const val MAXIMUM_PACKET_SIZE = 247
        public const val MAX_LOGS_TO_STORE = 100
    }

    override val maxNumberOfRequestsWithoutAck: Int
        get() = uartService.maxNumberOfRequestsWithoutAck

    override val maxPacketSize: Int
        get() = uartService.maxPacketSize

    override val allowChangeTerminator: Boolean
        get() = uartService.allowChangeTerminator

    override val connected: Boolean
        get() = uartService.connected

    override val deviceAddress: DeviceAddress
        get() = uartService.deviceAddress

    override val connectionService: Any
        get() = uartService.connectionService

    /**
     * The middleware entries are read under the lock, and the inner service's log is appended
     * after it.
     */
    override val protocolLog: String
        get() = log.withLockBlocking {
            "+++MIDDLEWARELOG+++" + "\n" + joinToString("\n")
        } + "\n+++UARTLOG+++\n" + uartService.protocolLog + "\n"

    /**
     * If the task fails, the error goes to the delegate and a new task begins. Bytes that were
     * partly assembled in the failed task's local message are lost.
     */
    private fun startCheckPacketTask() {
        divideIntoProtocolMessages().onError {
            delegate?.onError(it)
            //Trying to resume buffer processing...
            startCheckPacketTask()
        }
    }

    override fun didConnect() {
        super.didConnect()
        delegate?.didConnect()
    }

    override fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {
        super.didDisconnect(reason)
        delegate?.didDisconnect(reason)
        // Undoes any change made by changeTerminator, so the next connection starts with carriage
        // return.
        terminator = '\r'.toByte()
    }

    override fun didReceive(message: EncodedMessage) {
        super.didReceive(message)
        receiveBuffer.offer(message)
    }

    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        delegate?.onError(throwable)
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    private fun divideIntoProtocolMessages(): Task<Unit> {
        return Task {
            // Collects bytes across chunks until a terminator arrives, and keeps the encoding of
            // the last chunk.
            var message = EncodedMessage.EMPTY
            // The connection is checked only before each suspending receive, and the task ends
            // normally when disconnected.
            if (!uartService.connected) return@Task
            var messageBuffer = receiveBuffer.receive()
            while (true) {
                // Example with terminator '\r': the chunk "AB\rC" gives index 2, so message gains
                // "AB" and the buffer becomes "C". On the next pass no terminator is found, so "C"
                // is appended and the next chunk is awaited. A chunk that ends with the terminator
                // leaves an empty buffer.
                val index = messageBuffer.indexOf(terminator)
                if (index != -1) {
                    message.encoding = messageBuffer.encoding
                    message += messageBuffer.slice(
                        IntRange(
                            0,
                            messageBuffer.indexOf(terminator) - 1
                        )
                    )
                    messageBuffer = messageBuffer.slice(
                        IntRange(
                            messageBuffer.indexOf(terminator) + 1,
                            messageBuffer.size - 1
                        )
                    )
                    log("Receive: $message")
                    // waitForResult makes the loop wait until the delegate has handled each
                    // message. Delegate errors go to onError without ending the loop, and only a
                    // successful delivery resets message to empty.
                    Task {
                        delegate?.didReceive(message)
                        message = EncodedMessage(byteArrayOf(), message.encoding)
                    }.onError {
                        delegate?.onError(it)
                    }.waitForResult()
                } else {
                    message += messageBuffer
                    if (!uartService.connected) return@Task
                    messageBuffer = receiveBuffer.receive()
                }
            }
        }
    }

    override fun closeConnection(reason: BluetoothDisconnectedException.Reason?): Task<Unit> {
        return Task {
            uartService.closeConnection(reason).await()
        }
    }

    override fun send(
        message: EncodedMessage,
        highPriority: Boolean,
        cancellationToken: CancellationToken?,
    ): Task<Unit> {
        return Task {
            // The terminator is added before the size check, so it counts toward the limit.
            val sendMessage = message + terminator
            if (sendMessage.size > MAXIMUM_PACKET_SIZE) throw TextProtocolException(
                "Maximum Packet size reached. Please only send a maximum of $MAXIMUM_PACKET_SIZE bytes per message including terminator."
            )
            log("Send: $sendMessage")
            uartService.send(sendMessage, highPriority, cancellationToken).await()
        }
    }

    override fun enableNotifications(): Task<Unit> {
        return uartService.enableNotifications()
    }

    override fun changeTerminator(newTerminator: Byte): Task<Unit> {
        return Task {
            // The local terminator changes only after the inner service's change completes, so if
            // that change fails, parsing keeps the old byte.
            if (!allowChangeTerminator) throw InvalidOperationException("Changing terminator is not allowed since allowChangeTerminator is false.")
            uartService.changeTerminator(newTerminator).await()
            terminator = newTerminator
        }
    }

    override fun communicationModuleVersion(): Task<String?> {
        return uartService.communicationModuleVersion()
    }

    /**
     * Each entry is stamped with local time, and the list is trimmed with popUntilMax against
     * MAX_LOGS_TO_STORE after each add.
     */
    protected fun log(s: String) {
        Log.d(TAG, s)
        log.withLockBlocking {
            add("[${DateTime.nowLocal()}] $s")
            popUntilMax(MAX_LOGS_TO_STORE)
        }
    }
}
