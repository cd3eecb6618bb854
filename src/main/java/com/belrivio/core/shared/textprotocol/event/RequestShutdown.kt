/*
 * Turns a generic event into this type by passing each of its fields to the Event constructor and
 * keeping the source event. The companion registers itself with EventParser when first
 * initialised.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class RequestShutdown(sender: Any, val genericEvent: Event): Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
){
    companion object : IEventFactory<RequestShutdown> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any , genericEvent: Event): RequestShutdown {
            return RequestShutdown(sender, genericEvent)
        }

        override fun name() = RequestShutdown::class.simpleName!!
    }
}
