/*
 * Tracks Bluetooth bonds by MAC address: it creates and removes system bonds and stores which
 * addresses count as paired in the default shared preferences. The constructor reads the saved
 * list and makes a PairableDevice for each address. The manager's pairAsync and unpairAsync create
 * a device entry when it is missing and then hand the work to it. Each device runs its pair and
 * unpair steps under its own mutex and polls bondState until the state settles or the timeout
 * passes. Every change to a paired flag rewrites the stored list, and timestamped log lines go
 * into a bounded buffer.
 */
package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.preference.PreferenceManager
import com.belrivio.core.android.uart.AtomicBuffer
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DevicePairingManager(context: Context) {
	companion object {
		const val PAIRED_DEVICES_KEY = "com.belrivio.core.android.ble.paired_devices"
		const val MAX_LOGS_TO_STORE = 100

		val TAG = DevicePairingManager::class.simpleName!!

		val CHECK_PAIRED_DELAY = 20.milliseconds
		val AFTER_OPERATION_DELAY = 500.milliseconds
		/**
		 * The polling loops run PAIRING_TIMEOUT / CHECK_PAIRED_DELAY = 5 s / 20 ms = 250
		 * iterations.
		 */
		val PAIRING_TIMEOUT = 5.seconds
	}

	private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

	private val mBluetoothAdapter: BluetoothAdapter

	private var log = AtomicBuffer<String>()

	fun getProtocolLog() = log.joinToString("\n")

	inner class PairableDevice(val device: BluetoothDevice, wasPaired: Boolean = false) {
		// The flag starts true for addresses restored from preferences or already bonded in the
		// system.
		private var paired = wasPaired || device.bondState == BluetoothDevice.BOND_BONDED
		var pairTask: Task<Unit>? = null
		var unpairTask: Task<Unit>? = null

		val mutex = Mutex()

		fun isPaired() = paired

		fun setPaired(value: Boolean) {
			paired = value
			commit()
		}

		fun pairAsync(): Task<Unit> = Task {
			// If a pair task is already running, its Unit result is non-null, so the elvis branch
			// is skipped and the caller just waits on that task.
			pairTask?.await() ?: mutex.withLock {
				pairTask = this

				try {
					//Create Bond
					log("Create bond called for device ${device.address}")

					// A bond stuck in BOND_BONDING is removed first so that createBond starts from
					// BOND_NONE.
					if (device.bondState == BluetoothDevice.BOND_BONDING) {
						log("Unpairing first...")
						unpairInternal(this)
					}

					// The device is marked and stored as paired before the bond exists; on
					// failure, the finally block in unpairInternal resets the flag from the real
					// bondState.
					setPaired(true)

					if (device.bondState == BluetoothDevice.BOND_NONE) {
						log("Creating bond...")
						if (!device.createBond()) throw BluetoothException("Could not pair device")

						for (i in 0 until (PAIRING_TIMEOUT / CHECK_PAIRED_DELAY).toInt()) {
							// The loop stops early once the state is neither BONDING nor NONE.
							if (device.bondState !== BluetoothDevice.BOND_BONDING && device.bondState !== BluetoothDevice.BOND_NONE) break
							throwIfCancel()
							Task.sleep(CHECK_PAIRED_DELAY).cancelOn(this).await()
							// retry the bond request once, halfway through the timeout
							if (i == (PAIRING_TIMEOUT / CHECK_PAIRED_DELAY / 2).toInt()) {
								device.createBond()
							}
						}

						if (device.bondState != BluetoothDevice.BOND_BONDED) throw BluetoothException("Could not pair device")
						// A second check after 500 ms confirms that the bond held.
						Task.sleep(AFTER_OPERATION_DELAY).cancelOn(this).await()
						if (device.bondState != BluetoothDevice.BOND_BONDED) throw BluetoothException("Could not pair device")

						log("Bond created for device ${device.address}")
					}
				} catch (e: Throwable) {
					// Any failure, cancellation included, removes a partial bond; if
					// unpairInternal throws, its exception replaces the original one.
					unpairInternal(this)
					throw e
				} finally {
					pairTask = null
				}
			}
		}

		fun unpairAsync(): Task<Unit> = Task {
			// Waits on an unpair already in progress, then still runs its own unpair under the
			// mutex.
			unpairTask?.run {
				Log.d(TAG, "Waiting for existing unpair Task")
				this.waitForResult()
			}

			mutex.withLock {
				unpairTask = this
				try {
					unpairInternal(this)
				} finally {
					unpairTask = null
				}
			}
		}

		private suspend fun unpairInternal(task: Task<Unit>) {
			log("unpairDevice called for device ${device.address}")
			try {
				log("Trying to unpair")

				// Nothing is done when neither the local flag nor the system reports a bond.
				if (!paired && device.bondState == BluetoothDevice.BOND_NONE) return

				DeviceUtil.unpairDevice(device)

				for (i in 0 until (PAIRING_TIMEOUT / CHECK_PAIRED_DELAY).toInt()) {
					if (!(device.bondState === BluetoothDevice.BOND_BONDED || device.bondState === BluetoothDevice.BOND_BONDING)) break

					task.throwIfCancel()
					Task.sleep(CHECK_PAIRED_DELAY).cancelOn(task).await()

					// The unpair request is sent again on every poll.
					DeviceUtil.unpairDevice(device)
				}

				if (device.bondState != BluetoothDevice.BOND_NONE) throw BluetoothException("Could not unpair device ${device.address}")

				task.throwIfCancel()
				Task.sleep(AFTER_OPERATION_DELAY).cancelOn(task).await()
				if (device.bondState != BluetoothDevice.BOND_NONE) throw BluetoothException("Could not unpair device ${device.address}")

				log("Unpaired device ${device.address}")
			} catch (e: Throwable) {
				// Other errors, such as cancellation, are wrapped in BluetoothException with the
				// cause kept.
				if (e is BluetoothException) throw e
				throw BluetoothException("Could not unpair device ${device.address} due to $e", e)
			} finally {
				// Whatever the outcome, the flag is synced to the actual bond state, which
				// persists it through commit.
				setPaired(device.bondState != BluetoothDevice.BOND_NONE)
			}
		}

		fun log(log: String) {
			this@DevicePairingManager.log("[${device.address}] $log")
		}
	}

	private val devices: HashMap<BluetoothDeviceMacAddress, PairableDevice> = hashMapOf()

	init {
		mBluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

		(sharedPreferences.getString(PAIRED_DEVICES_KEY, "") ?: "")
			.split(',')
			.filter { it.isNotEmpty() }
			.forEach {
				// Restored addresses are marked paired without checking the system bond.
				devices[BluetoothDeviceMacAddress(it)] = PairableDevice(mBluetoothAdapter.getRemoteDevice(it), true)
			}
	}

	fun pairAsync(device: BluetoothDeviceMacAddress): Task<Unit> = Task {
		// Entries are created on first use and never removed.
		if (devices[device] == null) {
			devices[device] = PairableDevice(mBluetoothAdapter.getRemoteDevice(device.address))
		}

		devices[device]!!.pairAsync().await()
	}

	fun unpairAsync(device: BluetoothDeviceMacAddress): Task<Unit> = Task {
		if (devices[device] == null) {
			devices[device] = PairableDevice(mBluetoothAdapter.getRemoteDevice(device.address))
		}

		devices[device]!!.unpairAsync().await()
	}

	/**
	 * Only addresses whose flag is set are written, joined by commas; apply saves in the
	 * background.
	 */
	private fun commit() {
		sharedPreferences
			.edit()
			.putString(PAIRED_DEVICES_KEY,
					   devices
						   .filter { it.value.isPaired() }
						   .map { it.value.device.address }
						   .joinToString(",")
			).apply()
	}

	fun getPairedAddresses(): List<BluetoothDeviceMacAddress> {
		return devices.filter { it.value.isPaired() }.map { it.key }
	}

	private fun log(log: String) {
		// Adding hashCode to the tag tells manager instances apart.
		Log.d(TAG + hashCode(), log)
		// Timestamps use GMT whatever the device's time zone is.
		val sdf = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
		sdf.timeZone = TimeZone.getTimeZone("GMT")
		this.log.add("[${sdf.format(Date())} GMT] $log")
		// Keeps the buffer bounded by MAX_LOGS_TO_STORE, which is 100.
		this.log.popUntilMax(MAX_LOGS_TO_STORE)
	}
}
