package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

/**
 * Drains the map: returns every collected result and leaves the map empty, so an empty map yields
 * an empty collection.
 */
internal object RefreshScanningResultsSelector : (HashMap<DeviceAddress, BELRIVIODeviceScannerListener.SearchScanResult>) -> Collection<BELRIVIODeviceScannerListener.SearchScanResult> {
    override fun invoke(map: HashMap<DeviceAddress, BELRIVIODeviceScannerListener.SearchScanResult>): Collection<BELRIVIODeviceScannerListener.SearchScanResult> {
        // copy first: values is a live view and would be emptied by clear()
        val values = map.values.toList()
        map.clear()
        return values
    }
}
