/*
 * Stacks its visible subviews top to bottom inside its frame. layoutSubviews walks them in order
 * with a running y. calculateDesiredFrame turns each view's optional position and desired size
 * into a rectangle clipped to the frame. calculatePossibleHeight shares the leftover height among
 * AUTO-height views.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.soywiz.korio.annotations.Keep
import kotlin.math.max
import kotlin.math.min

@Keep
class StaticElements : View, LayoutWithElements {
    companion object {
        init {
            ElementFactory.registerClass(StaticElements::class.simpleName!!, ::StaticElements)
        }
    }

    constructor()
    constructor(init: StaticElements.() -> Unit) : this() {
        init(this)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(attributes, subviews, value)

    override fun layoutSubviews() {
        super.layoutSubviews()
        val visibleSubviews = subviews.filterNot(View::hidden)
        // Starts at 0 rather than frame.y; calculateDesiredFrame lifts any y above the frame to
        // frame.y.
        var currentY = 0.0

        visibleSubviews.forEach { v ->
            val desiredViewFrame = calculateDesiredFrame(v, currentY, visibleSubviews)
            v.frame = desiredViewFrame
            // The next view starts at this one's bottom, capped at the frame's bottom edge.
            // Example: with frame height 100 and views sized fixed 30, AUTO and fixed 20, they get
            // y 0, 30 and 80, and the AUTO view is offered 50.
            currentY = minOf(v.frame.y + v.frame.height, frame.y + frame.height)
        }
    }

    private fun calculateDesiredFrame(v: View, currentY: Double, visibleSubviews: List<View>): Rect {
        val viewPosn = visibleSubviews.indexOf(v)
        val desiredX = max(v.x ?: frame.x, frame.x)
        val desiredY = max(
            v.y ?: currentY, // when item in static elements without y, then it already is the currently highest y
            frame.y
        )
        val desiredViewSize = v.desiredViewSize

        val desiredWidth = if (desiredViewSize.width != Size.AUTO) desiredViewSize.width else (frame.x + frame.width - desiredX).px
        val desiredHeight = if (desiredViewSize.height != Size.AUTO) desiredViewSize.height else calculatePossibleHeight(visibleSubviews, viewPosn, currentY).px
        // Proposed sizes are converted to px against the frame's width and height before the view
        // is asked what fits.
        val viewSize = v.sizeThatFits(ViewSize(desiredWidth.toPx(frame.width.px), desiredHeight.toPx(frame.height.px)))

        // The returned size is clipped to the space left before the frame's right and bottom
        // edges, never below zero.
        return Rect(
            x = desiredX,
            y = desiredY,
            width = max(min(viewSize.width.toPx().amount, frame.x + frame.width - desiredX), 0.0),
            height = max(min(viewSize.height.toPx().amount, frame.y + frame.height - desiredY), 0.0)
        )
    }

    /**
     * Splits the height left after the following views among them. Example: frame height 100,
     * currentY 20, following views needing 30, one without a height gives 25.
     */
    private fun calculatePossibleHeight(visibleSubviews: List<View>, viewPosn: Int, currentY: Double) : Double {
        val remainingViews = if (viewPosn == visibleSubviews.lastIndex) {
            emptyList()
        } else {
            visibleSubviews.subList(viewPosn + 1, visibleSubviews.size)
        }
        // Following views with a fixed height never call back into this method, so the recursion
        // through calculateDesiredFrame stops after one level.
        var remainingRequiredHeight = 0.0
        // Each following view with a set height is sized as if it started at currentY.
        remainingViews.filter { it.desiredViewSize.height != Size.AUTO }.forEach { followingView ->
            remainingRequiredHeight += calculateDesiredFrame(followingView, currentY, visibleSubviews).height
        }
        val availableHeight = (frame.y + frame.height - currentY - remainingRequiredHeight)
        val autoSizeViews = remainingViews.count { it.desiredViewSize.height == Size.AUTO }
        // The +1 counts the view being sized, which reaches here only with an AUTO height.
        return availableHeight / (autoSizeViews + 1)
    }
}


/**
 * Builder helper: adds StaticElements built from the block to this Screen.
 */
fun Screen.staticElements(init: StaticElements.() -> Unit) {
    addSubview(StaticElements(init))
}
