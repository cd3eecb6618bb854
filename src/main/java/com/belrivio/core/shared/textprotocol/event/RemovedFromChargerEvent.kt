/*
 * Re-types a generic event by copying all its fields into a new Event and keeping the original.
 * The companion's init registers the factory with EventParser, so parsing can produce this type
 * afterwards.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class RemovedFromChargerEvent(sender: Any, val genericEvent: Event): Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
){
    companion object : IEventFactory<RemovedFromChargerEvent> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any , genericEvent: Event): RemovedFromChargerEvent {
            return RemovedFromChargerEvent(sender, genericEvent)
        }

        override fun name() = RemovedFromChargerEvent::class.simpleName!!
    }
}
