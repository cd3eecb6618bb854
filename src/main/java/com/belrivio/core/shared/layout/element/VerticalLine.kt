/*
 * Draws a vertical line by filling its whole frame on the canvas after the base view has drawn.
 * Its width comes from the width property clamped to between 1 and 2 px, so 5 gives 2 px, 0.5
 * gives 1 px and an unset width gives 1 px. The element takes no value, and the companion
 * registers it with the inflater factory.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.LayoutWithElements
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
open class VerticalLine : View {
    /**
     * An empty value is accepted but not stored, so the getter keeps returning super.value; any
     * other value throws.
     */
    override var value: String
        get() = super.value
        set(value) {
            if (value.isNotEmpty()) {
                throw InvalidOperationException("You're not allowed to set the value attribute on the VerticalLine element.")
            }
        }

    constructor()

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(
        attributes, subviews, value
    )

    constructor(init: VerticalLine.() -> Unit) : super() {
        init(this)
    }

    // Line width is clamped to 1..2 px; height falls back to AUTO.
    override val intrinsicContentSize: ViewSize
        get() = ViewSize(
            width = width?.let { min(2.0, max(1.0, it)) }?.px ?: 1.px,
            height = height?.px ?: Size.AUTO
        )

    override fun draw() = Task {
        super.draw().await()
        // A canvas must be attached before draw runs, otherwise the non-null assertion throws.
        canvas!!.drawRect(frame)
    }

    companion object {
        init {
            ElementFactory.registerClass(VerticalLine::class.simpleName!!, ::VerticalLine)
        }
    }
}

fun LayoutWithElements.verticalLine(init: VerticalLine.() -> Unit) {
    addSubview(VerticalLine(init))
}
