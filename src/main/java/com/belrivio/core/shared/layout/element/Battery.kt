/*
 * Draws a fixed-size battery symbol placed, unless given explicit coordinates, in the top-right
 * screen corner inset by the padding. The value attribute is locked to empty, and the symbol
 * redraws only when an active layout receives a state-of-charge event with a new level; the
 * companion registers the class with ElementFactory for inflation.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.data.nimAtomic
import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.BatterySOCChangedEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.soywiz.korio.annotations.Keep
import com.soywiz.korio.concurrent.atomic.KorAtomicBase

@Keep
class Battery: View {
    constructor():super(){
    }

    constructor(init: Battery.() ->Unit):super(){
        init.invoke(this)
    }

    override var value: String
        get() = super.value
        set(newValue) {
            // An empty string is accepted but never passed on, so the inherited value is left as
            // it was; any other text throws.
            if(newValue.isNotEmpty()) {
                throw InvalidOperationException("You're not allowed to set the value attribute on the battery element.")
            }
        }

    override fun draw(): Task<Unit> = Task {
        canvas!!.drawBatterySymbol(calculateAlignedFrame(intrinsicContentSize, frame))
    }

    override val intrinsicContentSize: ViewSize
        get() = ViewSize(WIDTH,HEIGHT)


    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(attributes, subviews, value)

    override var x: Double?
        get() {
            if(super.x != null)
                return super.x

            val device = currentDevice ?: return null
            val screenInfo = device.screenInfo ?: return null
            // For a 640 px wide screen this gives 640 - 7 - 20 = 613, so the symbol's right edge
            // sits 7 px from the screen edge; with no device or screen info the getter returns
            // null instead.
            return screenInfo.widthPx - PADDING.toPx().amount - WIDTH.toPx().amount
        }
        set(newX) {
            super.x = newX
        }

    override var y: Double?
        get() = super.y ?: PADDING.pxAmount
        set(newY) {
            super.y = newY
        }

    private val lastBatterySocEventLevel: KorAtomicBase<Int?> = nimAtomic(null)

    override fun didReceiveEvent(event: Event) {
        super.didReceiveEvent(event)

        // While the layout is inactive, events are ignored and the stored level is not updated, so
        // a level change during that time still triggers a redraw later.
        if (event is BatterySOCChangedEvent && delegate?.isLayoutActive == true) {
            // Trigger a redraw, in case the value has changed.
            val newBatteryLevel: Int = event.batteryLevel
            // The last level is held per Battery instance. It starts as null, so the first event
            // always redraws.
            val differentLevel: Boolean = newBatteryLevel != lastBatterySocEventLevel.value
            // Records this event's level for the next comparison, after differentLevel was already
            // computed against the previous one.
            lastBatterySocEventLevel.compareAndSet(lastBatterySocEventLevel.value, event.batteryLevel)
            if(differentLevel)
                setNeedsDisplay()
        }
    }
    companion object {
        internal val WIDTH = 20.0.px
        internal val HEIGHT = 18.0.px
        internal val PADDING = 7.0.px

        init {
            ElementFactory.registerClass(Battery::class.simpleName!!, ::Battery)
        }
    }
}
