/*
 * Holds a device, a decoded barcode and the scan event that produced it; invoking it with an event
 * handler calls didScanBarcode with all three in that order.
 */
package com.belrivio.core.shared.framework

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.textprotocol.event.ScanEvent

internal class INIMMSTAConnectionManagerDeviceDelegateDidScanBarcode(
    private val device: BELRIVIODevice,
    private val barcode: Barcode,
    private val event: ScanEvent
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didScanBarcode(device, barcode, event)
    }
}
