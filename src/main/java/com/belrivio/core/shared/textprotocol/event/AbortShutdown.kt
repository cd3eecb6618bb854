/*
 * Wraps a generic Event as an AbortShutdown, keeping every field but the sender. The companion
 * registers itself with EventParser when it is first loaded.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class AbortShutdown(sender: Any, val genericEvent: Event) :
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
        IEventFactory<AbortShutdown> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any, genericEvent: Event) = AbortShutdown(sender, genericEvent)

        /**
         * EventParser matches this simple name against the name in the message, either as is or
         * with an Event suffix added.
         */
        override fun name() = AbortShutdown::class.simpleName!!
    }
}
