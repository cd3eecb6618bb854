/*
 * Turns a generic Event into a battery state-of-charge event. It reads the payload as a protocol
 * number and rejects any value outside 0 to 100. The companion registers the factory with
 * EventParser on first access.
 */
package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.soywiz.korio.annotations.Keep

@Keep
class BatterySOCChangedEvent(sender: Any, val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.eventCallback,
        genericEvent.eventPayload,
        genericEvent.time,
        genericEvent.eventId,
        genericEvent.isEventCRP
    ) {
    val batteryLevel = genericEvent.eventPayload.byteArray.parseFSTPProtocolNumberToInt()

    /**
     * This runs after batteryLevel is set, so a payload such as 101 or a negative number makes
     * construction throw and no event is returned.
     */
    init {
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw TextProtocolException("Wrong battery level from scanner.")
        }
    }

    companion object :
        IEventFactory<BatterySOCChangedEvent> {
        init {
            EventParser.registerEvent(this)
        }

        override fun factory(sender: Any, genericEvent: Event) =
            BatterySOCChangedEvent(sender, genericEvent)

        override fun name() = BatterySOCChangedEvent::class.simpleName!!
    }
}
