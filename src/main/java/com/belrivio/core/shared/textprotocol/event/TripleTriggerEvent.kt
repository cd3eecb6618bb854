/*
 * Re-types a generic event as a triple trigger, replacing its name with this class's simple name.
 * The payload is decoded with TriggerEvent.parseToTimeFormat, so the same four-byte rules apply
 * and a bad payload throws during construction. The companion registers with EventParser when
 * loaded.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class TripleTriggerEvent(sender: Any, val genericEvent: Event) : Event(
    sender,
    Companion.name(),
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
) {
    val timestamp: TriggerEvent.TriggerEventTimestamp = TriggerEvent.parseToTimeFormat(eventPayload.byteArray)

    companion object : IEventFactory<TripleTriggerEvent> {

        const val TRIPLE_TRIGGER_TIMEDIFF = 300

        init {
            EventParser.registerEvent(this)
        }

        override fun name() = TripleTriggerEvent::class.simpleName!!

        override fun factory(sender: Any, genericEvent: Event): TripleTriggerEvent {
            return TripleTriggerEvent(sender, genericEvent)
        }

    }
}
