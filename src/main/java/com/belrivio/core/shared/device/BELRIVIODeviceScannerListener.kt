/*
 * Defines the callbacks a scanner uses to report to one scan job, the shape of each scanned
 * result, and the reasons a scan can end. Only onDeviceScanned and onScanFailed have no body and
 * must be implemented. The other callbacks default to doing nothing. ScanJob forwards filtered
 * results here and calls onStopScanning from its stop method.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotInitializedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothPermissionException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TimeoutException
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.soywiz.klock.DateTime
import java.util.concurrent.CancellationException

interface BELRIVIODeviceScannerListener
{
	fun onDeviceScanned(scanJob: BELRIVIODeviceScanner.ScanJob, scanRecord: SearchScanResult)

	fun onDeviceLost(scanJob: BELRIVIODeviceScanner.ScanJob, scanRecord: SearchScanResult)
	{
	}

	fun onScanningDoesNotFindAnyDevice(scanJob: BELRIVIODeviceScanner.ScanJob, foundDevice: Boolean)
	{
	}

	fun onScanFailed(scanJob: BELRIVIODeviceScanner.ScanJob, error: Throwable)

	// ScanJob.stop calls this with StoppedByUser on every stop, including a stop started by its
	// own timeout task.
	fun onStopScanning(scanJob: BELRIVIODeviceScanner.ScanJob, reason: ScanStopReason)
	{
	}

	interface SearchScanResult
	{
		val rssi: Int
		val scanData: ByteArray
		val connectionCode: ConnectionCode?
		val isConnectable: Boolean
		val address: DeviceAddress
		val deviceName: String

		/**
		 * The time when the device was scanned the last time
		 */
		val timeFound: DateTime
		val connectionFactory: BELRIVIODeviceConnectionFactory

		/**
		 * create and setup a existing device class for the scanned device
		 *
		 * @return the device
		 */
		fun createDevice(): BELRIVIODevice

		// Hands this result itself, together with the token, to its own connectionFactory, so an
		// implementation only has to supply that factory.
		fun createConnectionAsync(cancellationToken: CancellationToken): Task<UARTServiceInterface>
		{
			return this.connectionFactory.createConnectionAsync(this,
			                                                    cancellationToken)
		}

		// ScanJob uses this to report a result that carries the filter code its scan data matched.
		fun copyWithCode(code: ConnectionCode): SearchScanResult
	}

	// Each constant is a single instance, so every stop with the same reason shares one exception
	// object. That exception can be thrown or passed on to stand for the stop.
	enum class ScanStopReason(
		val exception: Throwable
	)
	{
		/**
		 * The Scan was stopped due to a timeout
		 */
		JobTimeout(TimeoutException("Scan Timed out")),
		Disabled(BluetoothNotInitializedException()),
		LostPermissions(BluetoothPermissionException()),

		/**
		 * The Scan was stopped calling [BELRIVIODeviceScanner.ScanJob.stop]
		 */
		StoppedByUser(CancellationException("Stopped by user")),
		Unknown(BluetoothException("Scan stopped due to unknown reason"))
		;
	}
}
