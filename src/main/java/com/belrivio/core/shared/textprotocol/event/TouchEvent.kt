/*
 * Reads the raw touch coordinates from the payload text at construction, taking the first four
 * characters as hexadecimal X and the next four as Y, so a short or non-hex payload throws then.
 * When screenInfo is set, x and y scale the raw values from the touch panel range to screen
 * pixels; otherwise they return the raw values.
 */
package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import com.soywiz.korio.annotations.Keep

@Keep
class TouchEvent(sender: Any, val genericEvent: Event) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.eventCallback,
    genericEvent.eventPayload,
    genericEvent.time,
    genericEvent.eventId,
    genericEvent.isEventCRP
) {

    var screenInfo: ScreenInfo? = null

    val xCoordinate =
        genericEvent.eventPayloadString.substring(0, FIELD_LENGTH).toInt(16).toDouble()
    val yCoordinate =
        genericEvent.eventPayloadString.substring(FIELD_LENGTH, FIELD_LENGTH * 2).toInt(16).toDouble()

    val x: Double
        get() = this.screenInfo?.let {
            // For example, raw 0x0800 = 2048 with maxTouchPointX 4096 and widthPx 800 gives 400.0.
            xCoordinate * 1F / (it.maxTouchPointX * 1F) * it.widthPx
        } ?: xCoordinate

    val y: Double
        get() = this.screenInfo?.let {
            yCoordinate * 1F / (it.maxTouchPointY * 1F) * it.heightPx
        } ?: yCoordinate


    companion object : IEventFactory<TouchEvent> {
        const val FIELD_LENGTH = 4

        init {
            EventParser.registerEvent(this)
        }

        override fun name() = TouchEvent::class.simpleName!!

        override fun factory(sender: Any, genericEvent: Event): TouchEvent {
            return TouchEvent(sender, genericEvent)
        }
    }
}
