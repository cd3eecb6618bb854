/*
 * Renders a text value inside the view's frame after the frame is inset by padding. The attribute
 * constructor reads font, colour, alignment, wrapping, line height, line limit and padding during
 * inflation. Most property setters return early when the value is unchanged, and otherwise request
 * a redisplay or a relayout. Height comes from the number of lines that linesForSpace returns
 * times the line height, plus top and bottom padding, while intrinsicContentSize assumes a single
 * line. On a legacy canvas, compatibilityIssue flags any style other than black 17pt or 34pt text
 * in the requested font.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.device.CompatibilityIssue
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.CanvasColor
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.percent
import com.belrivio.core.shared.layout.canvas.pt
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.font.FontFamilies
import com.belrivio.core.shared.layout.font.LiberationMono
import com.belrivio.core.shared.layout.font.WrapMode
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.layout.rendering.drawTextInFrame
import com.belrivio.core.shared.layout.rendering.fontSizeForSpace
import com.belrivio.core.shared.layout.rendering.linesForSpace
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.annotations.Keep

/**
 * Text element that draws its value inside its frame, with configurable font, alignment, wrapping and padding.
 */
@Keep
open class Cell : View {
    companion object {
        init {
            // Registration runs when the companion object is initialized, and lets the inflater
            // build a Cell from the name "Cell".
            ElementFactory.registerClass(
                Cell::class.simpleName!!,
                ::Cell
            )
        }

        val TAG: String = Cell::class.simpleName!!
    }

    constructor() : super()

    constructor(
        attributes: Map<String, String>,
        subviews: Iterable<InflatableView>,
        value: String
    ) : super(attributes, subviews, value) {
        // "alignment" sets both axes and is applied first, so horizontalAlignment and
        // verticalAlignment below can override one axis.
        attributes["alignment"]?.let {
            horizontalAlignment = Alignment.parse(it)
            verticalAlignment = Alignment.parse(it)
        }
        // A fontSize with no unit is read as points, and a missing fontSize defaults to 17pt.
        fontSize = attributes["fontSize"]?.let { Size.from(it, Size.DimensionUnit.PT) } ?: 17.pt
        fontFamily = FontFamilies.byName(attributes["fontFamily"]) ?: LiberationMono()
        characterSpacing = attributes["characterSpacing"]?.let { Size.from(it) } ?: 1.px
        textColor = CanvasColor.byName(attributes["textColor"]) ?: CanvasColor.BLACK
        horizontalAlignment = attributes["horizontalAlignment"]?.let { Alignment.parse(it) }
            ?: horizontalAlignment
        verticalAlignment = attributes["verticalAlignment"]?.let { Alignment.parse(it) }
            ?: verticalAlignment
        // Only "wrap", in any letter case, enables wrapping; any other value keeps the current
        // mode.
        wrapMode = if (attributes["wrapMode"]?.uppercase() == "WRAP") {
            WrapMode.WRAP
        } else wrapMode
        lineHeight = attributes["lineHeight"]?.let { Size.from(it) } ?: 110.percent
        // A missing attribute gives one line, and a non-numeric value makes toInt throw; the
        // maxLines setter turns zero or negative values into null.
        maxLines = if (attributes["maxLines"] != null) attributes["maxLines"]?.toInt() else 1
        // The padding shorthand runs before the per-side attributes, so those attributes replace
        // single sides afterwards.
        padding = attributes["padding"]?.let { Size.from(it) } ?: 0.0.px
        attributes["paddingLeft"]?.let { paddingLeft = Size.from(it) }
        attributes["paddingRight"]?.let { paddingRight = Size.from(it) }
        attributes["paddingTop"]?.let { paddingTop = Size.from(it) }
        attributes["paddingBottom"]?.let { paddingBottom = Size.from(it) }

        // bigText only takes effect when no explicit fontSize was given.
        if (attributes["fontSize"] == null && attributes["bigText"]?.toBoolean() == true) {
            fontSize = 34.pt
        }
    }

    constructor(init: Cell.() -> Unit) : super() {
        this.init()
    }

    var maxLines: Int? = null
        set(value) {
            // Null means no line limit, and any value below 1 is treated the same way.
            field = if (value == null || value <= 0) null
            else value
        }

    var characterSpacing: Size = 1.px
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var fontSize: Size = 17.pt
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var fontFamily: Font = LiberationMono()
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var textColor = CanvasColor.BLACK
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var horizontalAlignment: Alignment = Alignment.START
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var verticalAlignment: Alignment = Alignment.START
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var wrapMode: WrapMode = WrapMode.NO_WRAP
        set(value) {
            if (field == value) return
            field = value
            // Wrapping changes the measured height, so this setter asks for layout rather than
            // just a redraw.
            setNeedsLayout()
        }

    var lineHeight: Size = 110.percent
        set(value) {
            if (field == value) return
            field = value
            setNeedsLayout()
        }

    var padding: Size = 0.0.px
        set(value) {
            // The shorthand field only records the last value; each side setter decides for itself
            // whether to request display.
            field = value
            paddingTop = value
            paddingBottom = value
            paddingLeft = value
            paddingRight = value
        }

    var paddingLeft: Size = 0.0.px
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var paddingRight: Size = 0.0.px
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var paddingBottom: Size = 0.0.px
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    var paddingTop: Size = 0.0.px
        set(value) {
            if (field == value) return
            field = value
            setNeedsDisplay()
        }

    override val intrinsicContentSize: ViewSize
        get() {
            // AUTO takes the font's first supported size, and any other size snaps to the closest
            // size the device supports; delegate!! throws when the view has no delegate.
            val effectiveFontSize = when (fontSize) {
                Size.AUTO -> fontUsed.supportedSizeList.first()
                else -> fontUsed.closestSupportedFontSize(
                    fontSize,
                    delegate!!.device
                )
            }
            // Width is left to the layout, and height fits exactly one line plus vertical padding.
            return ViewSize(
                Size.AUTO,
                lineHeight.toPx(effectiveFontSize) + paddingTop + paddingBottom
            )
        }

    override var value: String
        get() = super.value
        set(value) {
            // A different text can change this cell's measured height, so the superview is asked
            // to lay out again only when the text changes.
            if (super.value != value) {
                super.value = value
                superview?.setNeedsLayout()
            }
        }

    // Prefers the canvas' version of the chosen family, then any font the canvas supports.
    val fontUsed: Font
        get() = canvas?.supportedFontFamilies?.get(
            fontFamily.name
        ) ?: canvas?.supportedFontFamilies?.values?.first() ?: LiberationMono()

    /**
     * Superclass drawing, such as the background, finishes before the text is drawn over it.
     */
    override fun draw() = Task<Unit> {
        super.draw().await()
        drawTextInFrame(
            text = value,
            frame = frame.withPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        )
    }

    /**
     * An explicit width or height takes priority over the measured value in its own dimension.
     */
    override fun sizeThatFits(targetSize: ViewSize) = ViewSize(
        width = width?.px ?: run {
            targetSize.width
        },
        height = height?.px ?: run {
            val effectiveSize = ViewSize(
                width = targetSize.width,
                height = when (fontSize) {
                    Size.AUTO -> Size.AUTO
                    else -> targetSize.height
                }
            )
            val effectiveFontSize = fontSizeForSpace(
                text = value,
                availableSize = effectiveSize
                    .removingPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            )
            // Padding is removed before the text is fitted. For example, 3 lines with a 22px line
            // height and 4px top and bottom padding give 3 × 22 + 4 + 4 = 74px.
            val lineCount = linesForSpace(
                text = value,
                availableWidth = effectiveSize
                    .removingPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                    .width.toPx().amount,
                fontSize = effectiveFontSize
            ).size
            (lineCount.toDouble() * lineHeight.toPx(effectiveFontSize).amount).px + paddingTop + paddingBottom
        }
    )

    /**
     * Passes this cell's own vertical and horizontal alignment to the superclass calculation.
     */
    fun calculateAlignedFrame(
        widthNeeded: Double,
        heightNeeded: Double,
        frame: Rect
    ) = super.calculateAlignedFrame(
        widthNeeded,
        heightNeeded,
        frame,
        verticalAlignment,
        horizontalAlignment
    )

    override fun compatibilityIssue() = Task<Set<CompatibilityIssue>> {
        val superIssues = super.compatibilityIssue().await()
        // Only legacy canvases can add an issue; a non-legacy or missing canvas adds nothing to
        // the superclass issues.
        superIssues + (if (canvas?.isLegacy != true) {
            setOf()
        } else {
            // The style passes only when the size is 17pt or 34pt, the canvas supplies the
            // requested family, and the text colour is black.
            if ((fontSize == 34.pt || fontSize == 17.pt) && fontUsed == fontFamily &&
                textColor == CanvasColor.BLACK
            ) {
                setOf()
            } else setOf(CompatibilityIssue.LAYOUT_COMPATIBILITY_ISSUE)
        })
    }

    /**
     * Set to true to use a font size of 34pt. Otherwise 17pt.
     */
    @Deprecated(
        message = "bigText is deprecated. Use fontSize instead.",
        replaceWith = ReplaceWith("fontSize")
    )
    /**
     * The getter is true only for exactly 34pt, and setting false always forces 17pt, even if a
     * different size was set before.
     */
    var bigText: Boolean
        get() = fontSize == 34.pt
        set(value) {
            if (value) fontSize = 34.pt else fontSize = 17.pt
        }
}
