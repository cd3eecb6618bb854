package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.soywiz.klock.DateTime
import com.soywiz.korio.annotations.Keep

/**
 * Generic Event Class. This will be extended by every subclass.
 *
 * If the scanner sends an event name that has not been defined here,
 * you need to create and register a new Event subclass.
 */
@Keep
open class Event(val sender: Any,
                 val eventName: String,
                 val eventCallback: String?,
                 val eventPayload: EncodedMessage,
                 open val time: DateTime,
                 val eventId: Int? = null, // unknown event id
                 val isEventCRP: Boolean = false) {

    /**
     * If true, stop the event from propagating further
     */
    var shouldStopPropagation = false
        /**
         * Only stopPropagation can set this flag, and nothing shown resets it to false.
         */
        private set

    fun stopPropagation() {
        this.shouldStopPropagation = true
    }

    /**
     * This is computed once, when the event is constructed.
     */
    val eventPayloadString = eventPayload.toString()

    /**
     * Each event's companion implements this, so EventParser can rebuild a generic Event as that
     * subclass.
     */
    interface IEventFactory<T: Event> {
        fun factory(sender: Any, genericEvent: Event): T
        fun name(): String
    }

}
