/*
 * Reassembles a barcode scan that arrives split into several packages sharing one scan id. Each
 * instance parses its own payload, and its init blocks record it in the shared
 * ExtendedScanEventStorage map. A first package creates a wrapper holding the type and package
 * count, and later packages add themselves to that wrapper. Only the event whose arrival completes
 * the set lets propagation continue. Barcode, type and time are read back from the wrapper, so
 * they depend on packages that arrived earlier.
 */
package com.belrivio.core.shared.textprotocol.event

import com.belrivio.barcode.Barcode
import com.belrivio.barcode.BarcodeType
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.event.ExtendedScanEventStorage.lastScanEventId
import com.belrivio.core.shared.textprotocol.event.ExtendedScanEventStorage.previousScanEvents
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.message.parseFSTPProtocolNumberToInt
import com.soywiz.klock.DateTime
import com.soywiz.korio.annotations.Keep

@Keep
class ExtendedScanEvent(sender: Any, genericEvent: Event): ScanEvent(sender, genericEvent, false) {

    /**
     * Payload bytes 0..1 hold the scan id, which keys the shared storage.
     */
    val scanId = MessageID (
            genericEvent.eventPayload.slice(0..1).parseFSTPProtocolNumberToInt(),
            1 shl 8,
            1 shl 5
    )
    /**
     * Bytes 2..5 give how many packages make up the whole barcode.
     */
    val overallPackages = genericEvent.eventPayload.slice(2..5).parseFSTPProtocolNumberToInt()

    // A scan id that is unknown or newer than the last one starts a new barcode (package 0)
    val packageNumber = when {
        // When the id is known and not newer, bytes 6..9 hold this package's index, for example 1
        // or 2 of 3 packages.
        lastScanEventId == null || !previousScanEvents.containsKey(scanId) || scanId > lastScanEventId!!-> 0
        else -> genericEvent.eventPayload.slice(6..9).parseFSTPProtocolNumberToInt()
    }

    val barcodeType: BarcodeType = when {
        // In a first package, bytes 6..9 hold the barcode type code instead of an index.
        isFirstPackage -> BarcodeType.getByType(genericEvent.eventPayload.slice(6..9).parseFSTPProtocolNumberToInt())
        else -> previousScanEvents[scanId]!!.type
    }

    init{
        if (isFirstPackage) {
            previousScanEvents[scanId] = ExtendedScanEventWrapper(
                    this.barcodeType,
                    this.overallPackages,
                    this
            )
            // A null stored id yields null, which differs from 1, so the first scan always sets
            // it.
            if(lastScanEventId?.compareTo(scanId) != 1) lastScanEventId = scanId
        }else{
            // Keyed by package number, so a repeated package overwrites its entry and does not
            // raise the count.
            previousScanEvents[scanId]?.events?.put(packageNumber, this)
        }
    }

    // The event is only propagated once, after all of its packages have arrived
    init{
        // With 3 packages, packages 0 and 1 stop propagation, package 2 completes the map and
        // proceeds, and a later duplicate finds wasPropagated set and stops.
        if(allPackagesArrived && !alreadyPropagated) {
            previousScanEvents[scanId]?.wasPropagated = true
        }else {
            stopPropagation()
        }
    }

    /**
     * Empty until every package is stored, so only a complete set yields the joined barcode.
     */
    override val encodedBarcode get() =
            if (previousScanEvents[scanId]?.containsAll == true) previousScanEvents[scanId]!!.fullBarcode
            else EncodedMessage.EMPTY

    override val originalBarcode get() = Barcode(encodedBarcode.toString(ScanEvent.STANDARD_ENCODING), barcodeType)

    /**
     * Bytes 12 to the end are this package's own slice of the barcode.
     */
    protected val localEncodedBarcode get() = genericEvent.eventPayload.slice(12..(genericEvent.eventPayload.size - 1))

    companion object: IEventFactory<ScanEvent>, ScanEventCompanion {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any , genericEvent: Event): ScanEvent {
            return ExtendedScanEvent(
                    sender,
                    genericEvent
            )
        }

        override fun name() = ExtendedScanEvent::class.simpleName!!

        override val type: ScanEventCompanion
            get() = ExtendedScanEvent

        override val scanEventTypeIdentifier: Int
            get() = 1

        object LongScanEventObject: ScanEventCompanion {
            override val type: ScanEventCompanion
                get() = this
            override val scanEventTypeIdentifier: Int
                get() = 2
        }

        val LongScanEvent = LongScanEventObject
    }

    val isFirstPackage
        get() = packageNumber == 0

    val allPackagesArrived
        get() = previousScanEvents[scanId]?.containsAll ?: false

    val alreadyPropagated
        get() = previousScanEvents[scanId]?.wasPropagated ?: false

    /**
     * The time of package 0 stands for the whole scan while its wrapper is stored.
     */
    override val time: DateTime
        get() = previousScanEvents[scanId]?.events?.get(0)?.time ?: super.time

    override fun validate() {
        // Bytes 10..11 give the expected length of this package's slice.
        val barcodeLength = genericEvent.eventPayload.slice(10..11).parseFSTPProtocolNumberToInt()
        if (localEncodedBarcode.size != barcodeLength) {
            throw TextProtocolException("Scan not valid ${genericEvent.eventPayload}. Wrong length " +
                    "$barcodeLength vs. Barcode Length ${encodedBarcode.size} of $barcode")
        }
    }

    data class ExtendedScanEventWrapper(
            val type: BarcodeType,
            val overallPackages: Int,
            val firstEvent: ExtendedScanEvent
    ) {
        val events =  mutableMapOf<Int, ExtendedScanEvent>(0 to firstEvent)
        val containsAll get() = events.size == overallPackages

        /**
         * Joins the slices in ascending package order, whatever order they arrived in.
         */
        val fullBarcode get() =
            events.keys.sorted().fold(EncodedMessage.EMPTY) { agg, cur ->
                agg + events[cur]!!.localEncodedBarcode.byteArray
            }

        var wasPropagated = false
    }
}
