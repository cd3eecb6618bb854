/*
 * Wraps a generic Event as a ChargingEvent, replacing only the sender and copying the name,
 * callback, payload, time, id and CRP flag unchanged.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class ChargingEvent(sender: Any, val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.eventCallback,
        genericEvent.eventPayload,
        genericEvent.time,
        genericEvent.eventId,
        genericEvent.isEventCRP
    ) {

    companion object :
        IEventFactory<ChargingEvent> {
        init {
            EventParser.registerEvent(this)
        }

        /**
         * EventParser calls this once the name in the message matches name(), passing the generic
         * event built from the raw message.
         */
        override fun factory(sender: Any, genericEvent: Event) = ChargingEvent(sender, genericEvent)

        override fun name() = ChargingEvent::class.simpleName!!
    }
}
