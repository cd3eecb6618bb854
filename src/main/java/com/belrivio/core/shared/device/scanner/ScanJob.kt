/*
 * Holds one listener's registration with a ScannerWithScanJobsAndCache. Building a job starts it,
 * which registers it with the scanner and may arm a timeout. The scanner then feeds results into
 * onDeviceScanned and onDeviceLost, and the job filters them before calling its listener. Setting
 * isScanning to false is the single path that ends a job: it cancels the timeout and removes the
 * job from the scanner on a new task.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.ScanStopReason
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.util.String
import com.soywiz.klock.DateTime

class ScanJob internal constructor(
	internal val delegate: BELRIVIODeviceScannerListener,
	internal var timeoutInMs: Long,
	internal val useHighPower: Boolean = false,
	@Suppress("LocalVariableName") private var _filterOnCode: ConnectionCode? = null,
	internal val scanner: ScannerWithScanJobsAndCache,
) : BELRIVIODeviceScanner.ScanJob
{
	internal var startTime: DateTime = DateTime.now()

	// A change made while scanning applies from the next result that onDeviceScanned receives.
	override var filterOnCode: ConnectionCode?
		get() = _filterOnCode
		set(value)
		{
			_filterOnCode = value
		}

	override var isScanning: Boolean = false
		// Only a change to false has side effects: the pending timeout is cancelled and the job is
		// taken out of the scanner asynchronously.
		internal set(value)
		{
			field = value

			if (!value)
			{
				timeoutTask?.cancel()
				Task<Unit> { scanner.removeJob(this@ScanJob) }
			}
		}

	private var timeoutTask: Task<Unit>? = null

	init
	{
		// This block must stay below the timeoutTask declaration. If it came first, that later
		// initializer would reset to null the timer that start just set.
		start(timeoutInMs)
	}

	override fun start(timeoutInMs: Long)
	{
		this@ScanJob.timeoutInMs = timeoutInMs
		startTime = DateTime.now()

		// Calling start on a running job only resets startTime and the timer, so the scanner never
		// holds the job twice.
		if (!isScanning)
		{
			isScanning = true
			scanner.addJob(this@ScanJob)
		}

		// A timeout of zero or less arms no timer. For example, start(5000) calls stop about five
		// seconds later.
		if (timeoutInMs > 0)
		{
			timeoutTask?.cancel()
			timeoutTask = Task.sleep(timeoutInMs).onSuccess {
				// Skips the stop if the job already ended before the sleep finished.
				if (isScanning)
				{
					stop()
				}
			}
		}
	}

	override fun stop()
	{
		isScanning = false
		delegate.onStopScanning(this@ScanJob,
		                        ScanStopReason.StoppedByUser)
		Task<Unit> { scanner.removeJob(this@ScanJob) }
	}

	internal fun onDeviceScanned(device: SearchScanResult)
	{
		if (isScanning)
		{
			// Results that cannot be connected, or whose name is not exactly "HS 50" or "HSD50",
			// are dropped without any callback.
			if (device.isConnectable && (device.deviceName == "HS 50" || device.deviceName == "HSD50"))
			{
				// with a filter code, only recent results whose scan data contain the code are reported
				_filterOnCode?.let {
					val timeDiff =
						device.timeFound.compareTo(DateTime.now() - ScannerWithScanJobsAndCache.FILTER_ON_CODE_VALIDITY)

					// A positive value means timeFound is later than now minus
					// FILTER_ON_CODE_VALIDITY, so only results seen within that window are
					// checked.
					if (timeDiff > 0)
					{
						// The code matches when its toString text appears anywhere in the scan
						// data converted to a String.
						val scan = String(device.scanData)
						it.let { code ->
							if (scan.contains(code.toString()))
							{
								delegate.onDeviceScanned(
									this@ScanJob,
									device.copyWithCode(code)
								)
							}
						}
					}
				} ?: delegate.onDeviceScanned(this@ScanJob, device)
			}
		}
	}

	internal fun onDeviceLost(device: SearchScanResult)
	{
		// Jobs that filter on a code never receive lost notifications.
		if (_filterOnCode == null)
		{
			delegate.onDeviceLost(this@ScanJob, device)
		}
	}
}
