/*
 * Renders one icon from the fixed BELRIVIOIcon set. The icon is picked by matching the view's
 * string value, upper-cased, against the entry names, and the element's name stands in when the
 * value is empty. The layout inflater builds it from an attribute map that supplies alignment and
 * padding, while the builder DSL builds it through an init block. Its size is the chosen entry's
 * width and height plus padding. Draw places an icon-sized frame inside the padded frame by the
 * alignments and hands it, with the entry's number, to the canvas.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.canvas.percent
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.annotations.Keep

@Keep
class Icon : View {

    /**
     * Each entry's width and height in px give the icon's drawn size. Its number is what draw
     * passes to drawIcon; EMPTY and BELRIVIO_LOGO both use 0.
     */
    enum class BELRIVIOIcon {
        EMPTY {
            override val width: Double
                get() = 0.0
            override val height: Double
                get() = 0.0
            override val number: Int
                get() = 0
        },
        SUCCESS_TICK {
            override val number: Int
                get() = 1
        },
        BELRIVIO_LOGO {
            override val width: Double
                get() = 180.0
            override val height: Double
                get() = 180.0
            override val number: Int
                get() = 0
        },
        ERROR_CROSS {
            override val number: Int
                get() = 2
        },
        SCAN_NOW {
            override val width: Double
                get() = 93.0
            override val height: Double
                get() = 60.0
            override val number: Int
                get() = 5
        },
        SCAN_NOW_WITHOUT_TOUCH {
            override val width: Double
                get() = 139.0
            override val height: Double
                get() = 100.0
            override val number: Int
                get() = 7
        },
        SCAN_NOW_TOUCH {
            override val width: Double
                get() = 139.0
            override val height: Double
                get() = 100.0
            override val number: Int
                get() = 8
        },
        CONNECTED {
            override val width: Double
                get() = 30.0
            override val height: Double
                get() = 23.0
            override val number: Int
                get() = 4
        },
        SHUTDOWN {
            override val width: Double
                get() = 84.0
            override val height: Double
                get() = 83.0
            override val number: Int
                get() = 6
        };

        /**
         * These are the defaults for entries that override nothing, so SUCCESS_TICK and
         * ERROR_CROSS are drawn 60 by 60.
         */
        open val width: Double = 60.0
        open val height: Double = 60.0
        open val number: Int = 0
    }

    @ExperimentalUnsignedTypes
    companion object {
        init {
            // Makes the element available to the layout inflater under its class name
            ElementFactory.registerClass(
                Icon::class.simpleName!!,
                ::Icon
            )
        }
    }

    constructor()

    constructor(
        attributes: Map<String, String>,
        subviews: Iterable<InflatableView>,
        value: String
    ) : super(attributes, subviews, value) {
        // Goes through the value override below, which only writes and asks for layout when the
        // stored value differs.
        this.value = value

        // An absent attribute keeps the current alignment, START, and a present one is parsed by
        // Alignment.parse.
        horizontalAlignment = attributes["horizontalAlignment"]?.let(Alignment.Companion::parse) ?: horizontalAlignment
        verticalAlignment = attributes["verticalAlignment"]?.let(Alignment.Companion::parse) ?: verticalAlignment

        // The shorthand is applied first and writes all four sides, so the per-side attributes
        // that follow override it. With no padding attribute, every side is reset to 0px.
        padding = attributes["padding"]
            ?.let(Size.Companion::from)
            ?: 0.0.px
        attributes["paddingLeft"]?.let {
            paddingLeft = Size.from(it)
        }
        attributes["paddingRight"]?.let {
            paddingRight = Size.from(it)
        }
        attributes["paddingTop"]?.let {
            paddingTop = Size.from(it)
        }
        attributes["paddingBottom"]?.let {
            paddingBottom = Size.from(it)
        }
    }

    @ExperimentalUnsignedTypes
    constructor(init: Icon.() -> Unit) {
        this.init()
    }

    /**
     * The entry's size grown by the four paddings. An unknown value resolves to EMPTY, which is 0
     * by 0, so only the padding is left.
     */
    override val intrinsicContentSize: ViewSize
        get() = ViewSize(icon.width, icon.height)
            .addingPadding(
                paddingLeft = paddingLeft,
                paddingTop = paddingTop,
                paddingRight = paddingRight,
                paddingBottom = paddingBottom
            )

    /**
     * Width is the explicit width in px plus left and right padding; for example, width 50 with
     * 5px on each side sums 50px + 5px + 5px. With no width set, it fills 100 percent, and height
     * always follows the intrinsic height.
     */
    override val desiredViewSize: ViewSize
        get() = ViewSize(
            width = width?.let {
                it.px + paddingLeft + paddingRight
            } ?: 100.percent,
            height = intrinsicContentSize.height
        )

    /**
     * The alignment and padding setters compare before writing, so assigning the same value causes
     * no redraw.
     */
    var horizontalAlignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    var verticalAlignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    /**
     * A shorthand that copies the value to all four sides. Its getter keeps returning this last
     * shorthand even after a single side is changed later.
     */
    var padding: Size = 0.0.px
        set(value) {
            field = value
            paddingTop = value
            paddingBottom = value
            paddingLeft = value
            paddingRight = value
        }

    var paddingLeft: Size = 0.0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    var paddingRight: Size = 0.0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    var paddingBottom: Size = 0.0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    var paddingTop: Size = 0.0.px
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }

    /**
     * Resolved again on every read, so a value change takes effect at once; for example,
     * "scan_now" becomes SCAN_NOW. An unknown or empty name makes valueOf throw, which is caught,
     * logged and mapped to EMPTY with number 0. Draw reads it three times, so such a value is
     * logged on each read.
     */
    private val icon: BELRIVIOIcon
        get() = try {
            BELRIVIOIcon.valueOf(value.uppercase())
        } catch (e: Exception) {
            Log.d("Icon", "Could not find icon $value")
            BELRIVIOIcon.EMPTY
        }

    // Falls back to the element's name when no value is set
    override var value: String
        get() = if (super.value.isEmpty()) name ?: "" else super.value
        set(value) {
            // Only a real change is stored. The superview is asked for layout rather than a redraw
            // because the icon's size depends on the resolved entry.
            if (super.value != value) {
                super.value = value
                superview?.setNeedsLayout()
            }
        }

    /**
     * The canvas must be attached before drawing. The frame is first shrunk by the paddings, then
     * an icon-sized frame is placed in it by the two alignments, and the entry's number tells
     * drawIcon which icon to paint.
     */
    override fun draw(): Task<Unit> = Task {
        canvas!!.drawIcon(
            calculateAlignedFrame(
                icon.width,
                icon.height,
                frame.withPadding(
                    leftPadding = paddingLeft,
                    topPadding = paddingTop,
                    rightPadding = paddingRight,
                    bottomPadding = paddingBottom
                ),
                verticalAlignment,
                horizontalAlignment
            ),
            icon.number
        )
    }

    /**
     * The resolved entry is appended, so two views that differ only in their icon give different
     * hash strings.
     */
    override fun hashValue(): String = super.hashValue() + " Icon: $icon"
}
