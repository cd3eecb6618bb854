/*
 * Builds a double trigger event from a generic Event. It sets the event name to this class's
 * simple name instead of the name read from the message, and parses a timestamp from the payload.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class DoubleTriggerEvent(sender: Any, val genericEvent: Event) :
    Event(
        sender,
        name(),
        genericEvent.eventCallback,
        genericEvent.eventPayload,
        genericEvent.time,
        genericEvent.eventId,
        genericEvent.isEventCRP
    ) {
    /**
     * The payload is the one copied from genericEvent in the superclass call, decoded with
     * TriggerEvent's time parser.
     */
    val timestamp = TriggerEvent.parseToTimeFormat(this.eventPayload.byteArray)

    companion object :
        IEventFactory<DoubleTriggerEvent> {
        init {
            EventParser.registerEvent(this)
        }

        const val DOUBLE_TRIGGER_TIMEDIFF = 300

        override fun factory(sender: Any, genericEvent: Event) =
            DoubleTriggerEvent(sender, genericEvent)

            override fun name() = DoubleTriggerEvent::class.simpleName!!
    }
}
