package com.belrivio.core.shared.layout.event

import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.soywiz.klock.DateTime

/**
 * [Event] raised when a [Button] is pressed.
 *
 * @property touchEvent the [TouchEvent] which caused this [Button] to be clicked
 */
class ButtonClickEvent(sender: Any, val touchEvent: TouchEvent) : Event(
    sender, "buttonClicked", null, EncodedMessage.EMPTY, DateTime.now(), touchEvent.eventId, false
)
