package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult

/**
 * [type] describes if the result was found or lost
 */
data class ScanResultInfo(
    val type: ScanResultInfoOperation,
    val scanResult: SearchScanResult
)
{
	/**
	 * A result is either FOUND or LOST; there is no other state.
	 */
	enum class ScanResultInfoOperation
	{
		FOUND,
		LOST
	}
}
