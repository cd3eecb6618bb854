/*
 * Button is a Cell that draws a filled rectangle, with an offset outline behind it for 3D styles,
 * and then draws its text inside the padding. Its look comes from a ButtonType, which becomes
 * PLAIN on legacy canvases. A touch sends a ButtonClickEvent through the delegate and stops the
 * touch from going further. A Button can be built in code with an init block, or inflated from an
 * attribute map through ElementFactory.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.canvas.CanvasColor
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.layout.rendering.drawTextInFrame
import com.belrivio.core.shared.layout.rendering.fontSizeForSpace
import com.belrivio.core.shared.layout.rendering.linesForSpace
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.soywiz.korio.annotations.Keep

@Keep
class Button : Cell {
    var action: String? = null
    var callback: String? = null

    @Deprecated("Use value instead", ReplaceWith("title"))
    var title: String?
        get() = value
        set(newValue) {
            // Assigning null is ignored, so the current text stays.
            newValue?.let { value = it }
        }

    var shouldTriggerVibratorOnClick: Boolean = true
    /**
     * A hidden button takes no touches.
     */
    override val isUserInteractionEnabled: Boolean get() = !hidden
    var buttonType: ButtonType = ButtonType.INVERTED3D

    // Legacy canvases always render the plain style
    val usedType: ButtonType get() = if (canvas?.isLegacy == true) ButtonType.PLAIN else buttonType

    /**
     * The Cell handling runs first, then the delegate, which must be non-null, sends the click
     * event; stopping propagation keeps enclosing views from handling the same touch.
     */
    override fun didTouch(x: Double, y: Double, touchEvent: TouchEvent) {
        super.didTouch(x, y, touchEvent)

        delegate!!.propagateEvent(ButtonClickEvent(this, touchEvent))
        touchEvent.stopPropagation()
    }

    /**
     * NONE means no color was set, so the style's fill is used; for INVERTED that gives BLACK.
     */
    override var backgroundColor: CanvasColor
        get() = if (super.backgroundColor != CanvasColor.NONE) super.backgroundColor else usedType.fillColor
        set(value) {
            super.backgroundColor = value
        }

    constructor() {
        verticalAlignment = Alignment.CENTER
    }

    /**
     * The init block runs after centering, so it can override the alignment.
     */
    constructor(init: Button.() -> Unit) {
        verticalAlignment = Alignment.CENTER
        init(this)
    }

    override fun draw(): Task<Unit> = Task {
        // For 3D styles the outline is the face shifted by EFFECT_3D in x and y. The face is drawn
        // second, so it covers most of the outline and leaves a raised edge.
        if (usedType.use3D) {
            // offset outline first, then the face on top of it
            canvas!!.drawRect(
                frame.moved(EFFECT_3D, EFFECT_3D).reduced(EFFECT_3D, EFFECT_3D),
                usedType.borderRadius,
                fillColor = CanvasColor.NONE
            )
            canvas!!.drawRect(
                frame.reduced(EFFECT_3D, EFFECT_3D),
                usedType.borderRadius,
                fillColor = backgroundColor
            )
        } else {
            canvas!!.drawRect(
                frame,
                usedType.borderRadius,
                fillColor = backgroundColor
            )
        }

        // The text is drawn last so it sits on top of the rectangles.
        drawTextInFrame(
            text = value,
            frame.withPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
            ),
            textColor = usedType.textColor
        )
    }

    /**
     * An explicit size gets padding and 2px for the border; width 80 with 5px padding on each side
     * gives 92px.
     */
    override val intrinsicContentSize: ViewSize
        get() {
            val intrinsic = super.intrinsicContentSize

            return ViewSize(
                width = width?.let { it.px + paddingLeft + paddingRight + 2.px } ?: intrinsic.width,
                height = height?.let { it.px + paddingTop + paddingBottom + 2.px } ?: intrinsic.height
            )
        }

    override fun sizeThatFits(targetSize: ViewSize): ViewSize {
        val width = width?.px ?: targetSize.width

        // Without an explicit height, the font size is fitted to the target, the text is wrapped
        // to the width inside the padding, and height is lines times line height plus vertical
        // padding plus 2px; 3 lines at 12px with 5px padding gives 48px.
        val height = height?.px ?: run {
            val fontSize = fontSizeForSpace(value, targetSize)
            linesForSpace(value, targetSize.removingPadding(paddingLeft, paddingTop, paddingRight, paddingBottom).width.toPx().amount, fontSize = fontSize).let {
                (it.size * lineHeight.toPx(fontSize).amount).px + paddingTop + paddingBottom + 2.px
            }
        }

        return ViewSize(width, height)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(
        attributes,
        subviews,
        value
    ) {
        attributes["title"]?.let { this.value = it }
        action = attributes["action"]
        callback = attributes["callback"]
        // toBoolean is true only for "true" in any case, so other text turns vibration off.
        shouldTriggerVibratorOnClick = attributes["shouldTriggerVibratorOnClick"]?.toBoolean() ?: true
        // Type names match the enum regardless of case; a missing or unknown type gives
        // INVERTED3D_ROUNDED, not the property default.
        buttonType = attributes["type"]
            ?.let { type -> ButtonType.values().firstOrNull { it.name == type.uppercase() } }
            ?: ButtonType.INVERTED3D_ROUNDED

        val defaultPadding = 5.0
        // The shared padding is set first, so any per-side attribute below overrides it.
        padding = attributes["padding"]?.let { Size.from(it) } ?: defaultPadding.px
        attributes["paddingLeft"]?.let { paddingLeft = Size.from(it) }
        attributes["paddingRight"]?.let { paddingRight = Size.from(it) }
        attributes["paddingTop"]?.let { paddingTop = Size.from(it) }
        attributes["paddingBottom"]?.let { paddingBottom = Size.from(it) }

        // Centering is applied only when the attribute is absent.
        attributes["verticalAlignment"] ?: run { verticalAlignment = Alignment.CENTER }
    }

    companion object {
        private const val EFFECT_3D = 2.0

        init {
            with(ElementFactory) {
                // This registers the constructor under the name Button so the inflater can create
                // it by name.
                registerClass(Button::class.simpleName!!, ::Button)
            }
        }
    }
}
