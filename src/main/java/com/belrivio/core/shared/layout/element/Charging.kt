/*
 * Draws a fixed-size charging indicator on the layout canvas at a default position of 173 by 20
 * px, unless x or y is set. It shows icon 9 while the current device reports charging and the
 * empty icon otherwise. It redraws on charging and removed-from-charger events, but only while the
 * delegate's layout is active. It can be built directly, through a builder lambda, or by name
 * through the element factory.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.ChargingEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.RemovedFromChargerEvent
import com.soywiz.korio.annotations.Keep

@Keep
class Charging : View {

    companion object {
        internal val WIDTH = 12.0.px
        internal val HEIGHT = 22.0.px
        internal val X = 173.0.px
        internal val Y = 20.0.px
        const val ICON_NUMBER_CHARGING = 9

        init {
            // Runs when the companion object is initialised and registers the constructor under
            // the name "Charging" for inflation.
            ElementFactory.registerClass(Charging::class.simpleName!!, ::Charging)
        }

    }

    constructor() : super()

    constructor(init: (Charging.() -> Unit)) : super() {
        init.invoke(this)
    }

    constructor(
        attributes: Map<String, String>,
        subviews: Iterable<InflatableView>,
        value: String
    ) : super(attributes, subviews, value)

    override val intrinsicContentSize: ViewSize
        get() = ViewSize(WIDTH, HEIGHT)

    override var x: Double?
        get() = super.x ?: X.pxAmount!!
        set(value) {
            super.x = value
        }

    override var y: Double?
        get() = super.y ?: Y.pxAmount!!
        set(value) {
            super.y = value
        }

    override var value: String
        get() = super.value
        set(value) {
            // The icon has no text content, so only an empty value is accepted
            if(value.isNotEmpty()){
                throw InvalidOperationException("You're not allowed to set the value attribute on the ChargingIcon element.")
            }
        }

    override fun draw(): Task<Unit> {
        return Task {
            val iconNumber =
                if (currentDevice?.isCharging == true) ICON_NUMBER_CHARGING else Icon.BELRIVIOIcon.EMPTY.number
            canvas!!.drawIcon(calculateAlignedFrame(intrinsicContentSize), iconNumber)
        }
    }

    override fun didReceiveEvent(event: Event) {
        super.didReceiveEvent(event)
        if (event is ChargingEvent || event is RemovedFromChargerEvent) {
            // The base handler always sees the event first, but the redraw is skipped while the
            // layout is inactive.
            if (delegate?.isLayoutActive == true) {
                setNeedsDisplay()
            }
        }
    }

}
