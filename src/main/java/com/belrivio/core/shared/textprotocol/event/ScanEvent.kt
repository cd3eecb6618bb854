/*
 * Wraps a generic event as a barcode scan whose payload normally starts with a four-element length
 * field followed by the encoded barcode. Construction runs validate, which throws
 * TextProtocolException when that field does not match the barcode size. With oldFormat set, the
 * whole payload is the barcode and no check runs. The barcode is decoded with the shared
 * STANDARD_ENCODING and, once rulesApplied is set, rewritten by BarcodeRuleExecutor. Loading the
 * companion registers it with EventParser, and its factory always builds the new format.
 */
package com.belrivio.core.shared.textprotocol.event

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.message.parseFSTPProtocolNumberToInt
import com.belrivio.ruleExecutor.BarcodeRuleExecutor
import com.belrivio.ruleExecutor.BarcodeRules
import com.soywiz.korio.annotations.Keep

@Keep
open class ScanEvent @JvmOverloads constructor(
    sender: Any,
    val genericEvent: Event,
    private val oldFormat: Boolean = false

) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
) {

    /**
     * Recomputed on each read; in the new format it drops the length prefix, so a 7-element
     * payload yields 3 barcode elements.
     */
    open val encodedBarcode: EncodedMessage
        get() = if (oldFormat) {
            genericEvent.eventPayload
        } else {
            genericEvent.eventPayload
                .slice(LENGTH_FIELD_LENGTH until genericEvent.eventPayload.size)
        }

    open val originalBarcode: Barcode
        get() {
            return Barcode(encodedBarcode.toString(STANDARD_ENCODING))
        }

    /**
     * After barcode rules run, our barcode might change
     */
    var rulesApplied: BarcodeRules? = null
    /**
     * Not cached, so the rules are reapplied to a freshly decoded barcode on every read.
     */
    open val barcode: Barcode
        get() = this.rulesApplied?.let {
            BarcodeRuleExecutor.parse(originalBarcode, it)
        } ?: originalBarcode

    init {
        validate()
    }

    open fun validate() {
        if (oldFormat) return
        // For example, a prefix parsing to 3 followed by exactly three elements passes, while any
        // other element count throws.
        val scanLength =
            genericEvent.eventPayload.slice(0 until LENGTH_FIELD_LENGTH).parseFSTPProtocolNumberToInt()

        if (oldFormat.not() && encodedBarcode.size != scanLength) {
            throw TextProtocolException("Scan not valid ${genericEvent.eventPayload}. " +
                    "Wrong length ${scanLength} vs. Barcode Length ${encodedBarcode.size} of $barcode")
        }
    }

    companion object : IEventFactory<ScanEvent>, ScanEventCompanion {
        const val LENGTH_FIELD_LENGTH = 4

        /**
         * Shared by every ScanEvent and read at access time, so changing it alters decoding for
         * existing instances as well as new ones.
         */
        var STANDARD_ENCODING: BELRIVIOEncoding = EncodedMessage.STANDARD_ENCODING

        override val scanEventTypeIdentifier: Int = 0

        private val Type = this

        init {
            EventParser.registerEvent(Type)
        }

        override fun name() = ScanEvent::class.simpleName!!

        override val type: ScanEventCompanion
            get() = Type

        override fun factory(sender: Any, genericEvent: Event): ScanEvent {
            return ScanEvent(sender, genericEvent)
        }
    }
}
