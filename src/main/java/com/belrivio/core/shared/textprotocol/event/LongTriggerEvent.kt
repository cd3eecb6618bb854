/*
 * Wraps a parsed generic event as its own type, copying name, callback, payload, time, id and CRP
 * flag while keeping the source event. Its companion registers a factory with EventParser once
 * initialised.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class LongTriggerEvent(sender: Any, val genericEvent: Event): Event(
        sender,
        genericEvent.eventName,
        genericEvent.eventCallback,
        genericEvent.eventPayload,
        genericEvent.time,
        genericEvent.eventId,
        genericEvent.isEventCRP
){
    companion object : IEventFactory<LongTriggerEvent> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any , genericEvent: Event): LongTriggerEvent {
            return LongTriggerEvent(sender, genericEvent)
        }

        override fun name() = LongTriggerEvent::class.simpleName!!
    }
}
