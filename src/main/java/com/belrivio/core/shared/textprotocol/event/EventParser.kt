package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.event.Event.IEventFactory
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.soywiz.klock.DateTime
import com.soywiz.korio.annotations.Keep

/**
 * EventParser is responsible for detecting which of the implemented events has been received [parseEvent]
 * and for passing that event to a class [constructEventClass] that parsed the event further depending on
 * which event it is.
 */
@Keep
class EventParser {
    companion object {
        /**
         * This is declared before the init block below, so it already exists when companions call
         * registerEvent during that init.
         */
        private val events = HashSet<IEventFactory<*>>()

        private val eventNames: List<String>
            get() {
                // The list is rebuilt on every access, so events registered later still match.
                // Full names come first, then the same names with every "Event" removed, such as
                // "ScanEvent" and then "Scan".
                val fullNames = events.map { x -> x.name() }
                val namesWithoutEventSuffix = events.map { x -> x.name().replace("Event", "") }
                return ArrayList<String>().apply {
                    addAll(fullNames)
                    addAll(namesWithoutEventSuffix)
                }
            }

        private val eventRegexCRP: Regex
            get() {
                val events = eventNames.joinToString("|")
                // Full names come before stripped ones, so "+01ScanEvent" matches ScanEvent rather
                // than Scan with payload "Event". Group 1 is the hex id, group 2 the name and
                // group 3 the payload.
                return "^\\+([0-9a-fA-F]{1,2})($events)([\\s\\S]*?)$".toRegex()
            }

        fun registerEvent(
            eventFactory: IEventFactory<*>
        ) {
            // Registering the same factory twice is ignored.
            if (!events.contains(eventFactory)) {
                events.add(eventFactory)
            }
        }

        /**
         * Receives event message and converts to [Event]
         */
        fun parseEvent(
            sender: Any,
            eventMessage: EncodedMessage,
            time: DateTime = DateTime.now()
        ): Event {
            // Messages without the "+id" prefix, or with an unregistered name, fail here.
            val eventMatchCRP = eventRegexCRP.matchEntire(eventMessage.toString())
                ?: throw MessageFormatException("Old message format", eventMessage)

            val eventNameGroup = eventMatchCRP.groups[2]
            if (eventNameGroup?.value == null) {
                throw MessageFormatException("Unknown Event Format", eventMessage)
            }

            val eventNameLength = eventMatchCRP.groups[2]!!.value.length
            val eventName = eventMatchCRP.groups[2]!!.value
            val callback = eventMatchCRP.groups[2]!!.value
            // The payload starts after "+", the one or two id characters and the name. For
            // "+1FScan..." that is index 3 + 4 = 7.
            val eventIdLength = eventMatchCRP.groups[1]!!.value.length
            val payload = eventMessage.slice((1 + eventIdLength + eventNameLength) until eventMessage.size)
            val messageId = eventMatchCRP.groups[1]!!.value.parseFSTPProtocolNumberToInt()
            return constructEventClass(
                eventName, sender,
                Event(sender, callback, null, payload, time, messageId, true)
            )
        }

        /**
         * Receives event message and converts to [Event] subclass
         */
        fun parseEventToObject(
            sender: Any,
            eventMessage: EncodedMessage,
            time: DateTime = DateTime.now()
        ): Event {
            val event = parseEvent(sender, eventMessage, time)
            return parseEventToObject(sender, event)
        }

        /**
         * Constructs the registered event class matching the given action
         */
        private fun constructEventClass(
            action: String,
            sender: Any,
            event: Event
        ): Event {
            // The stripped form is accepted by appending "Event". An unknown name throws instead
            // of falling back to a plain Event.
            val eventFactory =
                events.firstOrNull { x -> x.name() == action || x.name() == "${action}Event" }
                    ?: throw TextProtocolException("Event \"$action\" was not found. Is it registered?")
            return eventFactory.factory(sender, event)
        }

        /**
         * Parse the event into their respective class objects
         */
        private fun parseEventToObject(sender: Any, event: Event): Event {
            // Only "scan" and "touch" are rebuilt here. Any other event is returned unchanged.
            return when (event.eventName) {
                "scan" -> ScanEvent(sender, event, true)
                "touch" -> TouchEvent(sender, event)
                else -> event
            }
        }

        // Touch the event companions so that each one registers itself
        init {
            // Accessing each companion runs its init, which calls registerEvent. Otherwise a type
            // would stay unmatched until its class was first used elsewhere.
            TouchEvent
            ConnectEvent
            ScanEvent
            ChargingEvent
            SystemShutdownEvent
            BatterySOCChangedEvent
            ExtendedScanEvent
            RequestShutdown
            AbortShutdown
            RemovedFromChargerEvent
            ButtonEvent
            TriggerEvent
            DoubleTriggerEvent
            TripleTriggerEvent
            LongTriggerEvent
        }
    }
}
