/*
 * Decodes a trigger event's four-byte payload into a device timestamp of seconds and milliseconds,
 * and records the local clock time when the object is built. Parsing happens during construction,
 * so a malformed payload makes construction throw. The companion registers itself with EventParser
 * and provides the parsing helper that TripleTriggerEvent reuses.
 */
package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.soywiz.klock.DateTime
import com.soywiz.korio.annotations.Keep

@Keep
class TriggerEvent(sender: Any, val genericEvent: Event) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
) {
    val systemTimestamp = DateTime.now()
    val deviceTimestamp = parseToTimeFormat(eventPayload.byteArray)

    data class TriggerEventTimestamp(val seconds: Int, val milliseconds: Int) {
        // For example, 3 s and 250 ms give 3250.
        fun inMilliseconds(): Int = (seconds * 1000) + milliseconds

        override fun toString() = "$seconds s, $milliseconds ms"
    }

    companion object : IEventFactory<TriggerEvent> {

        const val ROLLOVER_TIME = 10000

        init {
            EventParser.registerEvent(this)
        }

        override fun name() = TriggerEvent::class.simpleName!!

        override fun factory(sender: Any, genericEvent: Event): TriggerEvent {
            return TriggerEvent(sender, genericEvent)
        }

        fun parseToTimeFormat(byteArray: ByteArray): TriggerEventTimestamp {

            // Byte 0 carries the seconds and bytes 1 to 3 the milliseconds; each is checked
            // against its range, and a plain Exception is thrown on failure.
            if (byteArray.size != 4) throw Exception("Size is not equal to 4, but is ${byteArray.size}")

            val seconds = byteArray[0].parseFSTPProtocolNumberToInt()
            if (seconds !in 0..9) throw Exception("Seconds must be between 0 and 9, but is $seconds")

            val milliseconds = byteArray.sliceArray(1..3).parseFSTPProtocolNumberToInt()
            if (milliseconds !in 0..999) throw Exception("Milliseconds must be between 0 and 999, but is $milliseconds")

            return TriggerEventTimestamp(seconds = seconds, milliseconds = milliseconds)
        }

        fun calculateTimeDifference(firstTimestamp: TriggerEventTimestamp, secondTimestamp: TriggerEventTimestamp): Int {
            // No wrap handling is done here: a first value of 9 s 800 ms (9800) and a second of 0
            // s 100 ms (100) give -9700.
            return secondTimestamp.inMilliseconds() - firstTimestamp.inMilliseconds()
        }

    }
}
