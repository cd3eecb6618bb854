/*
 * Shows the text of the latest scan in a Cell and can restore a default text after a delay. When a
 * ScanEvent arrives, didReceiveEvent stores it and builds the display string with
 * generateBarcodeString. It then writes that string through the value setter with willSetBarcode
 * raised, so the barcode does not become the default text. Any other write to value becomes the
 * new defaultText and cancels a pending reset. Changing applyRule rebuilds the shown barcode, and
 * didAttach replays the device's last scan if it has not been handled yet.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.layout.inflater.NoInflation
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.util.toByteArray
import com.soywiz.klock.DateTime
import com.soywiz.korio.annotations.Keep

@Keep
class ScanResult : Cell {

    override var value: String
        get() = super.value
        set(value) {
            super.value = value
            // Only writes made without the flag count as new default text, clear the timestamp and
            // cancel the reset task.
            if (!willSetBarcode) {
                defaultText = value
                barcodeWasSet = null
                resetTask?.cancel()
            }
            // Cleared after every write, so the flag covers only the single assignment that
            // follows raising it.
            willSetBarcode = false
        }

    /**
     * Seconds; null keeps the barcode on screen until something replaces it.
     */
    var timeToShowBarcode: Int? = null

    @NoInflation
    private var resetTask: Task<*>? = null

    @NoInflation
    private var barcodeWasSet = null as DateTime?

    @NoInflation
    internal var defaultText = null as String?

    @NoInflation
    internal var barcodeSet = null as String?

    @NoInflation
    private var willSetBarcode = false

    var applyRule = false
        set(newValue) {
            // While the default text is showing, nothing is redrawn; the next scan simply uses the
            // new setting.
            if (field != newValue) {
                field = newValue
                // Apply rule again on barcode
                if (!defaultTextIsShowing) {
                    this.lastScanEvent?.let {
                        barcodeSet = generateBarcodeString(it, newValue)
                        willSetBarcode = true
                        value = barcodeSet!!
                    }

                }
            }
        }

    /**
     * If a barcode string happens to equal the default text, this reports the default as showing.
     */
    private val defaultTextIsShowing
        get() = value == defaultText

    constructor() : super()

    constructor(init: ScanResult.() -> Unit) : super() {
        init()
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(attributes, subviews, value) {
        // Missing attributes leave applyRule false and timeToShowBarcode null; a non-numeric
        // timeToShowBarcode makes toInt throw.
        applyRule = attributes["applyRule"]?.toBoolean() ?: false
        timeToShowBarcode = attributes["timeToShowBarcode"]?.toInt()
        // Goes through the setter with the flag down, so the inflated text becomes defaultText.
        this.value = value
    }

    @NoInflation
    private var lastScanEvent = null as ScanEvent?

    override fun didReceiveEvent(event: Event) {
        super.didReceiveEvent(event)
        if (event is ScanEvent) {
            lastScanEvent = event

            // Raised before the value write below so the setter keeps the current defaultText.
            willSetBarcode = true
            barcodeSet = generateBarcodeString(event, applyRule)
            Log.d(TAG, "Update Barcode $barcodeSet ${barcodeSet!!.toByteArray().toList()}")
            value = barcodeSet!!

            checkAndStartResetTimeout(barcodeSet!!)
        }
    }

    private fun generateBarcodeString(event: ScanEvent, applyRule: Boolean): String {
        // true uses the barcode's own string form, false uses originalBarcode.
        var barcode = if (applyRule)
            event.barcode.toString()
        else
            event.barcode.originalBarcode.toString()
        // Each listed character is removed, since every entry maps to an empty string.
        SPECIAL_CHARS.forEach {
            barcode = barcode.replace(
                    it.key,
                    it.value
            )
        }
        Log.d(TAG, "Update Barcode $barcode ${barcode.toByteArray().toList()}")
        return barcode
    }

    private fun checkAndStartResetTimeout(barcode: String) {
        // Timestamp read by the reset task to check that the full timeout has passed since this
        // scan.
        barcodeWasSet = DateTime.now()
        resetTask?.cancel()
        // Show the default text again once the barcode has been shown for timeToShowBarcode seconds
        timeToShowBarcode?.let { timeout ->
            resetTask = Task {
                // For example, timeToShowBarcode 3 sleeps 3000 ms.
                Task.sleep(timeout * 1000L).await()
                // A newer scan or a direct value write cancels this task, and the check here stops
                // a stale revert.
                throwIfCancel()
                // Reverts only if this barcode is still shown and at least timeout seconds have
                // elapsed since barcodeWasSet.
                if (value == barcodeSet && barcodeWasSet != null && barcodeWasSet!!.unixMillisLong + timeout * 1000 <= DateTime.now().unixMillisLong) {
                    // Written with the flag down, so the default stays the default and
                    // barcodeWasSet is cleared.
                    value = defaultText ?: ""
                }
            }
        }
    }

    override fun didAttach() {
        super.didAttach()
        val device = currentDevice
        val lastBarcode = device?.lastScanEvent?.barcode
        // Skips a barcode already handled, so reattaching does not restart the timer for the same
        // scan.
        if (lastBarcode != lastScanEvent?.barcode) {
            device?.lastScanEvent?.let(this::didReceiveEvent)
        }
    }

    companion object {

        val TAG = ScanResult::class.simpleName!!

        val SPECIAL_CHARS = hashMapOf(
                Pair("\uE013", ""),
                Pair("\uE015", ""),
                Pair("\uE140", ""),
                Pair("\uE141", ""),
                Pair("\uE142", ""),
                Pair("\uE143", ""),
                Pair("\uE144", ""),
                Pair("\uE145", ""),
                Pair("\uE146", ""),
                Pair("\uE147", ""),
                Pair("\uE148", ""),
                Pair("\uE149", ""),
                Pair("\uE150", ""),
                Pair("\uE151", ""),
                Pair("\uE152", ""),
                Pair("\uE153", ""),
                Pair("\uE154", ""),
                Pair("\uE155", ""),
                Pair("\uE156", ""),
                Pair("\uE157", ""),
                Pair("\uE158", ""),
                Pair("\uE159", "")

        )

        init {
            // Registration runs when the companion object is initialized.
            ElementFactory.registerClass(ScanResult::class.simpleName!!, { attributes, subviews, text -> ScanResult(attributes, subviews, text) })
        }

    }

}
