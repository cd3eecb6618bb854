/*
 * Bridges a UART-style byte channel onto a BLE GATT service: the companion discovers services with
 * retries, checks for the required characteristics and builds the instance, whose init takes over
 * the device service's delegate and starts a send worker. Outgoing messages go into an unbounded
 * channel that one looping task drains, splitting each message into MTU-sized writes and pausing
 * while the modemOut characteristic reports a single zero byte. Every GATT callback is forwarded
 * first to the previous delegate and then to the UART delegate. Notifications on the read
 * characteristic become received messages, and debug notifications and sent or received frames go
 * into bounded, timestamped logs.
 */
package com.belrivio.core.android.uart

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.belrivio.core.android.bluetooth.DeviceBluetoothService
import com.belrivio.core.android.bluetooth.DeviceBluetoothServiceDelegate
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.util.uuid
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.exception.ServiceNotFoundException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.CharacteristicsNotFoundException
import com.belrivio.core.shared.exception.bluetooth.CharacteristicsNotSupportedException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.uart.UARTBTServiceDefinition
import com.belrivio.core.shared.uart.UARTMessage
import com.belrivio.core.shared.uart.UARTServiceDelegate
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

/**
 * Four characteristics are required and three are optional; init rejects read or modemOut without
 * notify support and write or modemIn without write support.
 */
class UARTBTService(
	private val deviceService: DeviceBluetoothService,
	private val modemInCharacteristic: BluetoothGattCharacteristic,
	private val modemOutCharacteristic: BluetoothGattCharacteristic,
	private val readCharacteristic: BluetoothGattCharacteristic,
	private val writeCharacteristic: BluetoothGattCharacteristic,
	private val debugCharacteristic: BluetoothGattCharacteristic?,
	private val terminatorCharacteristic: BluetoothGattCharacteristic?,
	private val versionCharacteristic: BluetoothGattCharacteristic?
) : DeviceBluetoothServiceDelegate, UARTServiceInterface {
	override val maxNumberOfRequestsWithoutAck = 4
	/**
	 * False when there is no terminator characteristic or it is not writable; changeTerminator
	 * checks this before writing.
	 */
	override val allowChangeTerminator: Boolean
		get() = terminatorCharacteristic != null && deviceService.isCharacteristicWritable(terminatorCharacteristic)
	override var delegate: UARTServiceDelegate? = null
	/**
	 * Starts as carriage return, changes only after a terminator write succeeds, and is set back
	 * to carriage return in didDisconnect.
	 */
	override var terminator: Byte = '\r'.toByte()
		private set
	override var communicationModuleVersion: Version? = null
	override val connected: Boolean
		get() = deviceService.isConnected
	override val deviceAddress: DeviceAddress
		get() = BluetoothDeviceMacAddress(deviceService.bleDevice.address)
	/**
	 * Leaves 3 bytes of each ATT write for the protocol header, so the default MTU of 23 gives
	 * 20-byte chunks.
	 */
	override val maxPacketSize: Int
		get() = deviceService.currentMTU - 3
	override val connectionService: Any
		get() = deviceService
	/**
	 * Joins this class's send/receive log, the device service's own log and the
	 * debug-characteristic log, each under a separator line.
	 */
	override val protocolLog: String
		get() = "${log.joinToString("\n\r")}\n+++BLE Log:+++\n ${deviceService.protocolLog}\n+++Laird Log+++\n${lairdBleLog}"

	/**
	 * When this is null or completed, writes proceed; when it is active, the worker suspends at
	 * its await until an unblock notification completes it or the blocked timeout fails it.
	 */
	private var sendingBlockedDeferred: CompletableDeferred<Boolean>? = null
	/**
	 * A capacity of Int.MAX_VALUE is an unlimited channel, so offer in send does not fail for lack
	 * of space.
	 */
	private val sendBuffer = Channel<UARTMessage>(Int.MAX_VALUE)
	/**
	 * Property initializers run before the init block, so this captures the delegate that was set
	 * before init replaces it with this instance.
	 */
	private val oldDelegate = deviceService.delegate
	private val log = AtomicBuffer<String>()
	private val bleLog = AtomicBuffer<String>()
	private val lairdBleLog: String
		get() = bleLog.joinToString("\n\r")


	init {
		deviceService.delegate = this

		if (!deviceService.isCharacteristicNotifiable(readCharacteristic)) {
			throw CharacteristicsNotSupportedException(readCharacteristic.uuid.uuid(), "Characteristic for reading does not support read & notify.")
		}

		if (!deviceService.isCharacteristicNotifiable(modemOutCharacteristic)) {
			throw CharacteristicsNotSupportedException(modemOutCharacteristic.uuid.uuid(), "Characteristic for modemOut does not support read & notify.")
		}

		if (!deviceService.isCharacteristicWritable(writeCharacteristic)) {
			throw CharacteristicsNotSupportedException(writeCharacteristic.uuid.uuid(), "Characteristic for write does not support write.")
		}

		if (!deviceService.isCharacteristicWritable(modemInCharacteristic)) {
			throw CharacteristicsNotSupportedException(modemInCharacteristic.uuid.uuid(), "Characteristic for modemIn does not support write.")
		}

		// The worker starts only after every characteristic check has passed.
		startHandlerThread()
	}


	/**
	 * Yields "0.0.0" when the device has no version characteristic; otherwise the read is tried up
	 * to 3 times.
	 */
	override fun communicationModuleVersion(): Task<String?> {
		return readModuleVersionAsync(deviceService, versionCharacteristic, 3)
	}


	/**
	 * The field is updated only after the write has been awaited, so a failed write keeps the old
	 * terminator.
	 */
	override fun changeTerminator(newTerminator: Byte): Task<Unit> = Task {
		if (!allowChangeTerminator) {
			throw InvalidOperationException("Not allowed to change terminator")
		}

		deviceService.writeCharacteristic(terminatorCharacteristic!!, byteArrayOf(newTerminator)).await()
		terminator = newTerminator
	}

	/**
	 * The message is queued before the connection check. When disconnected, the caller gets the
	 * device's disconnect exception while the queued message waits for the worker to fail it; when
	 * connected, the caller waits on the deferred that the worker completes after the last chunk.
	 */
	override fun send(message: EncodedMessage, highPriority: Boolean, cancellationToken: CancellationToken?): Task<Unit> = Task {
		val uartMessage = UARTMessage(message.byteArray, highPriority, cancellationToken)
		sendBuffer.offer(uartMessage)

		if (deviceService.isConnected) {
			Task(uartMessage.deferred).await()
		} else {
			throw deviceService.getExceptionIfDisconnected() ?: Exception("Disconnected without exception")
		}
	}


	/**
	 * A failure while unsubscribing is held back so that disconnectAndClose still runs; it is
	 * rethrown afterwards. A null reason counts as user-initiated.
	 */
	override fun closeConnection(reason: BluetoothDisconnectedException.Reason?): Task<Unit> = Task {
		var exception: Throwable? = null

		try {
			deviceService.setCharacteristicNotification(readCharacteristic, false).await()
			deviceService.setCharacteristicNotification(modemOutCharacteristic, false).await()

			if (debugCharacteristic != null  && deviceService.isCharacteristicNotifiable(debugCharacteristic)) {
				deviceService.setCharacteristicNotification(debugCharacteristic, false).await()
			}
		} catch (ex: Throwable) {
			exception = ex
		}

		deviceService.disconnectAndClose(reason ?: BluetoothDisconnectedException.Reason.USER_INITIATED).await()

		if (exception != null) {
			throw exception
		}
	}


	/**
	 * Each callback override calls super, then the previous delegate, then the UART delegate, in
	 * that order.
	 */
	override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
		super.onConnectionStateChange(gatt, status, newState)
		oldDelegate?.onConnectionStateChange(gatt, status, newState)
	}

	override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
		super.onCharacteristicChanged(gatt, characteristic)
		oldDelegate?.onCharacteristicChanged(gatt, characteristic)

		if (characteristic.uuid == readCharacteristic.uuid) {
			// An empty or null notification value makes the service read the characteristic
			// explicitly; that result arrives later, and a failed read is passed to the delegate's
			// onError.
			if (characteristic.value == null || characteristic.value.isEmpty()) {
				deviceService.readCharacteristic(readCharacteristic).onComplete {
					try {
						Log.d(TAG, "Received: ${it.result}")
						delegate?.didReceive(EncodedMessage(it.result))
					} catch (t: Throwable) {
						delegate?.onError(t)
					}
				}
			} else {
				log("Received: ${String(characteristic.value)} (${characteristic.value.toList()})")
				delegate?.didReceive(EncodedMessage(characteristic.value))
			}
		} else if (characteristic.uuid == modemOutCharacteristic.uuid) {
			val string = String(characteristic.value)

			// A single zero byte on modemOut means the device cannot take more data
			if (string == "\u0000") {
				Log.d(TAG, "Sending is now blocked")

				// This replaces an earlier completed deferred, so writers that start waiting from now on
				// wait for the next unblock notification.
				if (sendingBlockedDeferred?.isActive != true) {
					sendingBlockedDeferred = CompletableDeferred()
				}

				// Each block notification starts its own timeout watch on the current deferred.
				checkForBlockedUARTAfterTimeout()
			} else {
				Log.d(TAG, "Sending is now unblocked")

				// Any payload other than a single zero byte unblocks; with no deferred yet this
				// does nothing.
				sendingBlockedDeferred?.complete(true)
			}
		} else if (characteristic.uuid == debugCharacteristic?.uuid) {
			// Only non-empty debug payloads are logged.
			if (characteristic.value != null && characteristic.value.isNotEmpty()) {
				bleLog(String(characteristic.value))
			}
		}
	}

	override fun didConnect() {
		super.didConnect()
		oldDelegate?.didConnect()
		delegate?.didConnect()
	}

	override fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {
		super.didDisconnect(reason)
		oldDelegate?.didDisconnect(reason)
		delegate?.didDisconnect(reason)
		terminator = '\r'.toByte()
	}

	override fun onError(throwable: Throwable) {
		super.onError(throwable)
		oldDelegate?.onError(throwable)
		delegate?.onError(throwable)
	}


	/**
	 * Subscribes to read, modemOut and, when present and notifiable, debug, then writes the single
	 * byte 1 to modemIn.
	 */
	override fun enableNotifications(): Task<Unit> = Task {
		deviceService.setCharacteristicNotification(readCharacteristic, true).await()
		deviceService.setCharacteristicNotification(modemOutCharacteristic, true).await()

		if (debugCharacteristic != null && deviceService.isCharacteristicNotifiable(debugCharacteristic)) {
			deviceService.setCharacteristicNotification(debugCharacteristic, true).await()
		}

		deviceService.writeCharacteristic(modemInCharacteristic, byteArrayOf(1)).await()
	}


	/**
	 * The task reads sendingBlockedDeferred when it runs. If it is still active after
	 * UART_BLOCKED_TIMEOUT, it is failed, which makes the worker's await throw and fail the
	 * current message, and the connection is closed as device-initiated.
	 */
	private fun checkForBlockedUARTAfterTimeout() {
		Task<Unit> { sendingBlockedDeferred?.await() }.cancelAfter(UART_BLOCKED_TIMEOUT).onError {
			if (it is CancellationException) {
				if (sendingBlockedDeferred?.isActive == true) {
					sendingBlockedDeferred?.completeExceptionally(it)
					closeConnection(BluetoothDisconnectedException.Reason.DEVICE_INITIATED)
				}
			}
		}
	}

	/**
	 * When the worker throws, the error is reported and a new worker is started. When workOnQueue
	 * returns normally after a disconnect, nothing restarts it.
	 */
	private fun startHandlerThread() {
		Task {
			workOnQueue()
		}.onError {
			delegate?.onError(it)
			startHandlerThread()
		}
	}


	internal suspend fun workOnQueue() {
		while (true) {
			// Once disconnected, fail every message still waiting in the queue
			if (!deviceService.isConnected) {
				// Fails each queued message that is still active, using the last disconnect reason
				// or UNKNOWN, and then ends the worker.
				while (!sendBuffer.isEmpty) {
					sendBuffer.receive().let {
						if (it.deferred.isActive) {
							it.deferred.completeExceptionally(BluetoothDisconnectedException(0, deviceService.lastDisconnectReason
								?: BluetoothDisconnectedException.Reason.UNKNOWN, "Disconnected due to ${deviceService.lastDisconnectReason}"))
						}
					}
				}

				return
			}

			// Suspends until a message is queued; the connection is checked again only when the
			// next message starts.
			val message = sendBuffer.receive()

			// Stops once all bytes are written or the deferred is no longer active. For example, a
			// 50-byte message with a 20-byte packet size goes out as bytes 0–19, 20–39 and 40–49.
			while (message.amountSent < message.message.size && message.deferred.isActive) {
				val messageLength = getNextMessageLength(message)
				val subMessage = message.message.sliceArray(message.amountSent..(message.amountSent + messageLength - 1))

				// The timing starts before the block wait, so time spent blocked also counts
				// toward the 300 ms threshold below.
				val start = Date().time

				log("Send: ${String(subMessage)} (${subMessage.toList()})")

				deviceService.requestHighPriority()

				try {
					message.cancellationToken?.throwIfCancel()

					sendingBlockedDeferred?.await()

					deviceService.writeCharacteristic(writeCharacteristic, subMessage).await()

					// The offset moves only after the write is awaited, so a failure never skips
					// bytes.
					message.amountSent += messageLength

					if (message.amountSent == message.message.size) {
						message.deferred.complete(Unit)
					}

					if ((Date().time - start) > 300) {
						Platform.analytics.trackEvent("SLOW_PACKET", hashMapOf("time" to (Date().time - start).toString()))
					}
				} catch (t: Throwable) {
					// Any failure, including a cancelled token or a failed block wait, fails the
					// whole message. The loop then exits because the deferred is no longer active,
					// and the next queued message starts.
					if (message.deferred.isActive) {
						message.deferred.completeExceptionally(t)
					}
				}
			}
		}
	}

	/**
	 * Gives a full packet while more than maxPacketSize bytes remain, otherwise the rest. With
	 * size 50, amountSent 40 and packet size 20, 50 > 60 is false, so the result is 10.
	 */
	private fun getNextMessageLength(message: UARTMessage): Int {
		return if (message.message.size > maxPacketSize + message.amountSent) {
			maxPacketSize
		} else {
			message.message.size - message.amountSent
		}
	}

	private fun log(log: String) {
		Log.d(TAG, log)

		// A new formatter is made on each call because SimpleDateFormat is not thread-safe to
		// share.
		val format = SimpleDateFormat("dd MMM yyyy HH:mm:ss").apply {
			timeZone = TimeZone.getTimeZone("GMT")
		}
		// Entries are stamped in GMT and the buffer is bounded by MAX_LOGS_TO_STORE.
		this.log.add("[${format.format(Date())} GMT] $log")
		this.log.popUntilMax(MAX_LOGS_TO_STORE)
	}

	private fun bleLog(log: String) {
		Log.d("$TAG/BLE", log)

		val format = SimpleDateFormat("dd MMM yyyy HH:mm:ss").apply {
			timeZone = TimeZone.getTimeZone("GMT")
		}
		this.bleLog.add("[${format.format(Date())} GMT] $log")
		this.bleLog.popUntilMax(MAX_LOGS_TO_STORE)
	}


	companion object {
		val TAG: String = UARTBTService::class.simpleName!!
		/**
		 * How long the device may stay blocked before the connection is closed.
		 */
		val UART_BLOCKED_TIMEOUT = 10.seconds
		const val MAX_LOGS_TO_STORE = 100
		/**
		 * Used as the remaining-retries count, so a value of 3 allows four service fetches: the
		 * first try plus three retries.
		 */
		const val READ_ATTEMPTS = 3

		fun findUARTServiceInDevice(deviceService: DeviceBluetoothService,
		                            serviceDefinition: UARTBTServiceDefinition,
		                            cancellationToken: CancellationToken? = null): Task<UARTBTService> = Task {
			// While this is true, cancelling the token disconnects the device and passes any
			// disconnect failure to handle. It is cleared just before construction, so a later
			// cancel no longer disconnects.
			var isConnecting = true
			Log.d(TAG, "Waiting for services")

			cancellationToken?.listen {
				if (isConnecting) {
					deviceService.disconnectAndClose().onComplete {
						try {
							it.result
						} catch (t: Throwable) {
							handle(t)
						}
					}
				}
			}

			val services: List<BluetoothGattService> = getServicesWithRetries(deviceService, READ_ATTEMPTS, cancellationToken).await()
			Log.d(TAG, "Got services.")

			val service = services.firstOrNull { it.uuid == serviceDefinition.serviceUUID.uuid() } ?: throw ServiceNotFoundException(serviceDefinition.serviceUUID)

			val readCharacteristic: BluetoothGattCharacteristic? = service.getCharacteristic(serviceDefinition.readUUID.uuid())
			val writeCharacteristic: BluetoothGattCharacteristic? = service.getCharacteristic(serviceDefinition.writeUUID.uuid())
			val modemIn: BluetoothGattCharacteristic? = service.getCharacteristic(serviceDefinition.modemInUUID.uuid())
			val modemOut: BluetoothGattCharacteristic? = service.getCharacteristic(serviceDefinition.modemOutUUID.uuid())
			val versionIn: BluetoothGattCharacteristic? = service.getCharacteristic(serviceDefinition.versionUUID.uuid())
			val debugOut: BluetoothGattCharacteristic? = serviceDefinition.debugUUID?.let { service.getCharacteristic(it.uuid()) }
			val terminatorIn: BluetoothGattCharacteristic? = serviceDefinition.terminatorUUID?.let { service.getCharacteristic(it.uuid()) }

			when {
				readCharacteristic == null -> throw CharacteristicsNotFoundException(serviceDefinition.readUUID, "Characteristic for reading not found by UUID ${serviceDefinition.readUUID}.")
				writeCharacteristic == null -> throw CharacteristicsNotFoundException(serviceDefinition.writeUUID, "Characteristic for writing not found by UUID ${serviceDefinition.writeUUID}.")
				modemIn == null -> throw CharacteristicsNotFoundException(serviceDefinition.modemInUUID, "Characteristic for modemIn not found by UUID ${serviceDefinition.modemInUUID}.")
				modemOut == null -> throw CharacteristicsNotFoundException(serviceDefinition.modemOutUUID, "Characteristic for modemOut not found by UUID ${serviceDefinition.modemOutUUID}.")
			}

			cancellationToken?.throwIfCancel()

			Log.d(TAG, "Found Service on device.")

			isConnecting = false

			UARTBTService(deviceService, modemIn!!, modemOut!!, readCharacteristic!!, writeCharacteristic!!, debugOut, terminatorIn, versionIn)
		}

		/**
		 * Only a BluetoothException leads to a retry; other errors pass straight through. Each
		 * retry sleeps 2 seconds, which the token can cancel, then re-discovers services or starts
		 * a connection, then recurses with one fewer retry until 0, when the exception is
		 * rethrown.
		 */
		internal fun getServicesWithRetries(deviceService: DeviceBluetoothService, remainingRetries: Int, cancellationToken: CancellationToken? = null): Task<List<BluetoothGattService>> = Task {
			cancellationToken?.throwIfCancel()

			try {
				return@Task deviceService.getSupportedGattServices().await()
			} catch (ex: BluetoothException) {
				if (remainingRetries <= 0) {
					Log.d(TAG, "Did not find services, throwing Exception ${ex.message}")
					throw ex
				} else {
					Log.d(TAG, "Did not find services due to ${ex.message}, Retrying...")
					Task.sleep(2.seconds).cancelOn(cancellationToken).await()
				}
			}

			cancellationToken?.throwIfCancel()

			if (deviceService.isConnected) {
				deviceService.discoverServices().await()
			} else {
				// The connect call is started without waiting for its result before the next
				// attempt.
				deviceService.connect()
			}

			return@Task getServicesWithRetries(deviceService, remainingRetries - 1, cancellationToken).await()
		}


		/**
		 * Spaces in the read value become hyphens, so "1.2 3" is returned as "1.2-3". The last
		 * attempt's error is rethrown, and the final empty string is reached only when
		 * maximumAttempt is below 1.
		 */
		private fun readModuleVersionAsync(deviceService: DeviceBluetoothService, versionCharacteristic: BluetoothGattCharacteristic?, maximumAttempt: Int): Task<String?> = Task {
			if (versionCharacteristic == null) {
				return@Task "0.0.0"
			} else {
				for (i in 1..maximumAttempt) {
					try {
						Log.d(TAG, "Read Module Version")

						return@Task String(deviceService.readCharacteristic(versionCharacteristic).await()).replace(" ", "-")
					} catch (t: Throwable) {
						if (i >= maximumAttempt) {
							throw t
						}
					}
				}
			}

			return@Task ""
		}
	}
}
