/*
 * Receives scan results, each marked found or lost, and scan failures.
 */
package com.belrivio.core.shared.device.scanner

interface ScanCallback
{
	fun onScanResult(info: ScanResultInfo)
	fun onScanFailed(exception: Throwable)
}
