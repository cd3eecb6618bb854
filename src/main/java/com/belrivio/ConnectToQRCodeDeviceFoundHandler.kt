/*
 * Passes every received scan result unchanged to the module's didFindDevice, exactly as the
 * address handler does.
 */
package com.belrivio

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

class ConnectToQRCodeDeviceFoundHandler(private val module: BELRIVIOConnectionManagerModule): (BELRIVIODeviceScannerListener.SearchScanResult) -> Unit {
  override fun invoke(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
    module.didFindDevice(scanResult)
  }
}
