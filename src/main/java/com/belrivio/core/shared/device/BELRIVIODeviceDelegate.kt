package com.belrivio.core.shared.device

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.RequestShutdown
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress

/**
 * Handle events sent from the belrivio core manager
 *
 * Use this class in the library for receiving event from layouts and responding to them.
 *
 * If you need are working outside off the library consider using the BELRIVIOEventhandler instead
 */
@Deprecated(message = "Name changed to BELRIVIOEventHandler for a better description of what this interface represents", replaceWith = ReplaceWith("BELRIVIOEventHandler"))
interface BELRIVIODeviceDelegate : BELRIVIOEventHandler {

    /**
     * A null from scannerWillHandover counts as consent, so handover proceeds unless an override
     * returns false.
     */
    override fun deviceShouldHandover(device: BELRIVIODevice): Boolean = scannerWillHandover(device) ?: true

    /**
     *  optionally overwrite willHandover if you want to handle handover differently then the standard implementer
     *
     *  by default it will return null, which deviceShouldHandover treats as true
     *
     *  Returning nil will allow the user to decide the handler action based on his preferences
     */
    fun scannerWillHandover(device: BELRIVIODevice): Boolean? = null

    /**
     *  optionally overwrite willShutDown if you want to handle shutting down differently then the standard implementer
     *
     *  by default it will return `prefersShutdownOnCharge` on the scanner
     *
     */
    override fun deviceWillShutdown(device: BELRIVIODevice, shutdownDueToCharging: Boolean): Boolean =
        scannerWillShutDown(device, shutdownDueToCharging)

    /**
     *  see willShutDown from Device Delegate
     */
    fun scannerWillShutDown(device: BELRIVIODevice, shutdownDueToCharging: Boolean): Boolean =
        device.prefersShutdownOnCharge

    /**
     * Forwards to the String overload with barcode.toString(), so implementers overriding only the
     * old callback still receive scans.
     */
    override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent) {
        didScanBarcode(device, barcode.toString(), event)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "didScanBarcode with String barcode is deprecated",
        replaceWith = ReplaceWith(
            expression = "didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent)",
            "com.belrivio.barcode.Barcode"
        ),
    )
    /**
     * Empty by default, so implementers may override either overload; overriding both runs both
     * unless the Barcode one skips super.
     */
    fun didScanBarcode(device: BELRIVIODevice, barcode: String, event: ScanEvent) {
    }

    override fun didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent) {
        // Coordinates are truncated toward zero before forwarding, e.g. 12.9 becomes 12 and -0.5
        // becomes 0.
        didTouch(device, x.toInt(), y.toInt(), screen, event)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "didTouch with Int is deprecated. Use Doubles instead.",
        replaceWith = ReplaceWith("didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent)")
    )
    /**
     * Empty by default; only reached through the Double bridge, so the fractional part is already
     * lost.
     */
    fun didTouch(device: BELRIVIODevice, x: Int, y: Int, screen: Int, event: TouchEvent) {
    }
}
