/*
 * Draws a horizontal line as a filled rectangle covering its frame. It can be created directly,
 * through a builder lambda, or by name through the element factory. Its width comes from the set
 * width or is left automatic, and its thickness is clamped to between 1 and 2 px. Any non-empty
 * value is rejected.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.annotations.Keep
import kotlin.math.max
import kotlin.math.min

@Keep
open class HorizontalLine : View {

    constructor() : super()

    constructor(
        attributes: Map<String, String>,
        subviews: Iterable<InflatableView>,
        value: String
    ) : super(attributes, subviews, value)

    constructor(init: (HorizontalLine.() -> Unit)) : super() {
        init.invoke(this)
    }

    companion object {
        init {
            // Registers the constructor under "HorizontalLine" when the companion object is
            // initialised.
            ElementFactory.registerClass(HorizontalLine::class.simpleName!!, ::HorizontalLine)
        }
    }

    override var value: String
        get() = super.value
        set(value) {
            // The value is never stored, so setting an empty string has no effect.
            if(value.isNotEmpty()){
                throw InvalidOperationException("You're not allowed to set the value attribute on the HorizontalLine element.")
            }
        }

    override val intrinsicContentSize: ViewSize
        get() {
            return ViewSize(
                width = width?.px ?: Size.AUTO,
                // line thickness is kept between 1 and 2 pixels
                height = height?.let { min(2.0, max(1.0, it)).px } ?: 1.px
            )
        }

    override fun draw(): Task<Unit> {
        return Task {
            // The base drawing finishes before the rectangle is painted over the same frame.
            super.draw().await()
            canvas!!.drawRect(frame)
        }
    }
}
