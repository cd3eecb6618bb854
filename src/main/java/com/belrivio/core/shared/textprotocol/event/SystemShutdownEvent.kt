/*
 * Re-types a generic event as a system shutdown event, copying all of its fields without parsing
 * the payload. Its companion registers itself with EventParser when first loaded and builds
 * instances through factory.
 */
package com.belrivio.core.shared.textprotocol.event

import com.soywiz.korio.annotations.Keep

@Keep
class SystemShutdownEvent(sender: Any, val genericEvent: Event) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
) {
    companion object : IEventFactory<SystemShutdownEvent> {

        init {
            EventParser.registerEvent(this)
        }

        override fun name() = SystemShutdownEvent::class.simpleName!!

        override fun factory(sender: Any, genericEvent: Event): SystemShutdownEvent {
            return SystemShutdownEvent(sender, genericEvent)
        }
    }
}
