/*
 * Lays out a fixed-height status bar with a connection icon at the left, a text cell in the
 * middle, and a battery percentage, charging indicator and battery icon toward the right. Every
 * constructor adds the five subviews through initView. layoutSubviews then places each subview
 * relative to the bar's frame, some using frames set earlier in the same pass. The bar's value is
 * read and written through the inner text cell.
 */
@file:JvmName("StatusbarKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.soywiz.korio.annotations.Keep
import kotlin.math.max

@Keep
class StatusBar : View {
    constructor() {
        initView()
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(
        attributes, subviews, value
    ) {
        initView()
    }

    constructor(init: StatusBar.() -> Unit) : super() {
        initView()
        // initView runs before init, so the block can already reach and configure the subviews.
        init(this)
    }

    /**
     * An unset position falls back to the companion defaults, 0.0 on both axes.
     */
    override var x: Double?
        get() = super.x ?: X
        set(value) {
            super.x = value
        }

    override var y: Double?
        get() = super.y ?: Y
        set(value) {
            super.y = value
        }

    val batteryPercent = BatteryPercent()
    val batteryView = Battery()
    val charging = Charging()
    val connectedIcon = Icon({ value = Icon.BELRIVIOIcon.CONNECTED.toString() })
    /**
     * statusBarText is still null inside its own initializer, so reading value here returns the
     * backing field.
     */
    val statusBarText = Cell({ value = (this@StatusBar.value as String?) ?: "" })

    // The text is held by the inner cell; the field only serves as fallback.
    override var value: String = ""
        get() = statusBarText?.value ?: field
        set(value) {
            field = value
            // Safe call because statusBarText is still null while the super constructor runs; a
            // value set then is kept in the field and handed to the cell when it is created.
            statusBarText?.value = value
        }

    override val intrinsicContentSize
        get() = ViewSize(Size.AUTO, HEIGHT)

    private fun initView() {
        batteryPercent.horizontalAlignment = Alignment.END

        addSubview(batteryView)

        addSubview(batteryPercent)

        addSubview(charging)

        addSubview(connectedIcon)

        addSubview(statusBarText)
    }

    override fun layoutSubviews() {
        super.layoutSubviews()

        connectedIcon.frame = Rect(
            x = frame.x + 1,
            y = frame.y + 1,
            size = connectedIcon.intrinsicContentSize
        )

        val batterySize = batteryView.intrinsicContentSize

        // Right-aligns the battery with PADDING to spare, never left of frame.x; for example,
        // frame.x 0, width 200, a 30 px battery and 4 px padding give x = 166.
        batteryView.frame = Rect(
            x = max(frame.x + frame.width - batterySize.width.toPx().amount - Battery.PADDING.toPx().amount, frame.x),
            y = frame.y + 6,
            size = batterySize
        )

        charging.frame = Rect(
            x = frame.x + (charging.x ?: 0.0),
            y = frame.y + (charging.y ?: 0.0),
            size = charging.intrinsicContentSize
        )

        // Must come after charging is laid out, because the width reads charging.frame.l; with
        // frame.r 200 and charging at 150, the label spans x 116 to 143.
        batteryPercent.frame = Rect(
            x = max(frame.r - 84, frame.x),
            y = frame.y + 2,
            width = charging.frame.l - (frame.r - 84) - 7,
            height = batteryPercent.intrinsicContentSize.height.pxAmount ?: 0.0
        )

        // Fills the gap between the icon and the percentage with 1 px margins, so both of those
        // frames must already be set.
        statusBarText.frame = Rect(
            x = connectedIcon.frame.r + 1,
            y = frame.y + 1,
            width = batteryPercent.frame.l - connectedIcon.frame.r - 2,
            height = frame.height - 2
        )
    }

    companion object {
        val X = 0.0

        val Y = 0.0

        val HEIGHT = 28.px

        /**
         * Registers the class once with the inflater factory under its simple name when the
         * companion is initialized.
         */
        init {
            ElementFactory.registerClass(StatusBar::class.simpleName!!, ::StatusBar)
        }
    }
}

fun LayoutWithElements.statusBar(init: StatusBar.() -> Unit) {
    addSubview(StatusBar(init))
}
