/*
 * Turns a map of scan results keyed by device address into a plain list of the results, dropping
 * the keys.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal suspend fun collectSearchResults(map: HashMap<DeviceAddress, BELRIVIODeviceScannerListener.SearchScanResult>):
List<BELRIVIODeviceScannerListener.SearchScanResult> {
    // HashMap iteration order is unspecified, so the list has no set order.
    return map.map { it.value }
}
