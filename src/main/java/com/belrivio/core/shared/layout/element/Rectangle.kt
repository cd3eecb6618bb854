/*
 * Draws a rectangle over the view's frame using a border width and corner radius. The inflater
 * reads these from the borderWidth and borderRadius attributes, and builder code can set them
 * directly. The rectangle's size comes only from an explicit width and height and is otherwise
 * AUTO. Drawing first waits for the base view's own draw and then paints the rectangle after it.
 * The value must stay empty.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.annotations.Keep

@Keep
open class Rectangle : View {

    @ExperimentalUnsignedTypes
    companion object {
        init {
            // Makes the element available to the layout inflater under its class name
            ElementFactory.registerClass(
                Rectangle::class.simpleName!!,
                ::Rectangle
            )
        }
    }

    constructor()

    constructor(
        attributes: Map<String, String>,
        subviews: Iterable<InflatableView>,
        value: String
    ) : super(attributes, subviews, value) {
        // Only attributes that are present replace the 0px defaults, and parsing is left to
        // Size.from.
        attributes["borderWidth"]?.let {
            this.borderWidth = Size.from(it)
        }
        attributes["borderRadius"]?.let {
            this.borderRadius = Size.from(it)
        }
    }

    @ExperimentalUnsignedTypes
    constructor(init: Rectangle.() -> Unit) {
        this.init()
    }

    /**
     * The rectangle has no content of its own, so each side is the explicit size in px, or AUTO
     * when unset.
     */
    override val intrinsicContentSize: ViewSize
        get() = ViewSize(
            width = width?.px ?: Size.AUTO,
            height = height?.px ?: Size.AUTO
        )

    /**
     * The border setters skip the redraw when the value does not change.
     */
    var borderWidth: Size = 0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    var borderRadius: Size = 0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    // A rectangle carries no value; only an empty one is accepted
    override var value: String
        get() = super.value
        set(value) {
            // An empty string is dropped rather than passed on, so the base value is never written
            // through this property.
            if (value.isNotEmpty()) {
                throw InvalidOperationException("You're not allowed to set the value attribute on the Rectangle element.")
            }
        }

    override fun draw(): Task<Unit> = Task {
        // The base drawing is awaited first so that the rectangle is painted after it.
        super.draw().await()

        // When pxAmount gives null, the radius falls back to 0 and the border width to 1.
        canvas!!.drawRect(
            rect = frame,
            borderRadius = borderRadius.pxAmount ?: 0.0,
            borderWidth = borderWidth.pxAmount ?: 1.0
        )
    }

}
