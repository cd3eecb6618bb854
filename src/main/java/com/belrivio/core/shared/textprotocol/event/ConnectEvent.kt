/*
 * Wraps a generic Event as a ConnectEvent without extra parsing, and registers its factory with
 * EventParser when the companion is first loaded.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class ConnectEvent(sender: Any, val genericEvent: Event) :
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
        IEventFactory<ConnectEvent> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any, genericEvent: Event) = ConnectEvent(sender, genericEvent)

        /**
         * Because this name ends in Event, the parser's pattern accepts either ConnectEvent or
         * Connect in the message.
         */
        override fun name() = ConnectEvent::class.simpleName!!
    }
}
