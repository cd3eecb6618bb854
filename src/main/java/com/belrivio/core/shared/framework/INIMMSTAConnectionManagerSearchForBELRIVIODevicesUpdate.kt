/*
 * Adapts a DeviceListUpdateDelegate to a plain two-argument function, forwarding each scan result
 * and its list action unchanged to the delegate's deviceUpdate method; it adds no filtering or
 * state of its own.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateAction
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateDelegate

internal class INIMMSTAConnectionManagerSearchForBELRIVIODevicesUpdate(
    private val deviceUpdate: DeviceListUpdateDelegate
) : (BELRIVIODeviceScannerListener.SearchScanResult, DeviceListUpdateAction) -> Unit {
    override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult, action: DeviceListUpdateAction) {
        deviceUpdate.deviceUpdate(scanResult, action)
    }
}
