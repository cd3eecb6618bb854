/*
 * Wraps a generic Event as a ButtonEvent with no extra parsing: the sender is replaced and every
 * other field is copied from the event passed in.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class ButtonEvent(sender: Any, val genericEvent: Event) :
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
        IEventFactory<ButtonEvent> {
        /**
         * Registration happens only when the companion is first loaded, which EventParser forces
         * by naming it in its own init block.
         */
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any, genericEvent: Event) =
            ButtonEvent(sender, genericEvent)

        override fun name() = ButtonEvent::class.simpleName!!
    }
}
