/*
 * Passes every received scan result unchanged to the module's didFindDevice, with no filtering and
 * no state besides the module.
 */
package com.belrivio

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

class ConnectToAddressDeviceFoundHandler(private val module: BELRIVIOConnectionManagerModule): (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
  override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
    module.didFindDevice(scanResult)
  }
}
