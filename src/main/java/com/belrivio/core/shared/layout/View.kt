/*
 * View is the base node of an inflatable view tree: it holds the desired geometry (x, y, width,
 * height), visibility, background colour and text value, a list of subviews and a back-reference
 * to its superview. Property setters never lay out or draw directly; they call setNeedsLayout or
 * setNeedsDisplay, which forward to a LayoutManagerInterface delegate taken from the nearest
 * ancestor that has one. The real frame lives on the attached canvas, so a view has a meaningful
 * frame only between didAttach and didDetach. Touch events travel down the tree through
 * didReceiveEvent, where at most one subview per level gets didTouch, and the event is then
 * forwarded to subviews until propagation is stopped.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.device.CompatibilityIssue
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.layout.canvas.CanvasColor
import com.belrivio.core.shared.layout.canvas.ICanvas
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.px
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.soywiz.korio.annotations.Keep
import com.soywiz.korio.lang.InvalidArgumentException
import kotlin.math.max
import kotlin.math.min

@ViewMarker
@Keep
open class View : InflatableView {
    /**
     * Changing a position or size asks the superview, not this view, to re-layout, because the
     * parent places its children; assigning an equal value triggers nothing. y, width and height
     * follow the same rule.
     */
    open var x: Double? = null
        set(value) {
            if (field != value) {
                field = value
                superview?.setNeedsLayout()
            }
        }
    open var y: Double? = null
        set(value) {
            if (field != value) {
                field = value
                superview?.setNeedsLayout()
            }
        }
    open var width: Double? = null
        set(value) {
            if (field != value) {
                field = value
                superview?.setNeedsLayout()
            }
        }
    open var height: Double? = null
        set(value) {
            if (field != value) {
                field = value
                superview?.setNeedsLayout()
            }
        }
    /**
     * Hiding clears the canvas at once, while unhiding only schedules a redraw; either way the
     * parent re-lays out.
     */
    open var hidden = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    canvas?.clear()
                } else {
                    setNeedsDisplay()
                }
                superview?.setNeedsLayout()
            }
        }
        get() {
            // The getter recurses through superview.hidden, so a view reads as hidden when it or
            // any ancestor is hidden.
            if (field) return true
            return superview?.hidden == true
        }
    /**
     * didReceiveEvent only considers subviews for which this is true, so a subclass must override
     * it to receive didTouch.
     */
    open val isUserInteractionEnabled = false
    override var superview: View? = null
        internal set
    /**
     * Exposed read-only, but addSubview and removeSubview cast it back to ArrayList to mutate it.
     */
    final override val subviews: List<View> = ArrayList()
    open var backgroundColor = CanvasColor.NONE
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }
    override var value = ""
        set(value) {
            if (field != value) {
                field = value
                setNeedsDisplay()
            }
        }
    var name: String? = null
    /**
     * There is no equality check, so every assignment, including null, calls setNeedsDisplay
     * through whatever delegate is reachable at that moment.
     */
    internal var canvas: ICanvas? = null
        set(value) {
            field = value
            setNeedsDisplay()
        }
    /**
     * Only this view's own field is stored; reads fall back to the superview's delegate, so
     * setting it to null in didDetach clears only the local value.
     */
    internal var delegate: LayoutManagerInterface? = null
        get() = field ?: superview?.delegate
    var zIndex: Int? = null
        set(value) {
            if (field != value) {
                field = value
                canvas?.zIndex = value
                delegate?.setNeedsUpdate()
            }
        }
    /**
     * Without a canvas the getter returns Rect.nullRect and writes have nowhere to go; the setter
     * asks the delegate to prepareView before comparing, and writes only a differing value.
     */
    var frame: Rect
        get() = canvas?.frame ?: Rect.nullRect
        set(value) {
            delegate?.prepareView(this)
            if (frame != value) {
                canvas?.frame = value
                setNeedsLayout()
            }
        }
    open val intrinsicContentSize: ViewSize
        get() {
            return ViewSize(Size.AUTO, Size.AUTO)
        }
    /**
     * Explicit width and height win over the intrinsic size, e.g. width 120, height null and an
     * intrinsic size of (AUTO, AUTO) give (120px, AUTO).
     */
    open val desiredViewSize: ViewSize
        get() {
            val intrinsic = intrinsicContentSize
            return ViewSize(width?.px ?: intrinsic.width, height?.px ?: intrinsic.height)
        }
    val isAttached get() = delegate?.isLayoutActive == true
    val isVisible get() = isAttached && !hidden && delegate?.isLayoutActive == true
    val currentDevice: BELRIVIODevice?
        get() = delegate?.device


    companion object {
        const val TOUCH_TOLERANCE = 10

        init {
            ElementFactory.registerClass(
                    View::class.simpleName!!,
                    ::View
            )
        }
    }

    constructor()

    constructor(init: View.() -> Unit) : this() {
        init(this)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : this() {
        this.value = value
        name = attributes["name"]
        x = attributes["x"]?.toDouble()
        y = attributes["y"]?.toDouble()
        width = attributes["width"]?.toDouble()
        height = attributes["height"]?.toDouble()
        backgroundColor = CanvasColor.byName(attributes["backgroundColor"]) ?: CanvasColor.NONE
        for (view in subviews) {
            addSubview(view)
        }
    }

    /**
     * Accepts only a View that has no superview yet; it is appended, so it ends up on top in touch
     * ordering, and it is not attached here.
     */
    override fun addSubview(view: InflatableView) {
        if (view !is View) throw InvalidArgumentException("Only View can be subview of View.")
        if (view.superview != null) {
            throw InvalidArgumentException("addSubview: View should not be in a view hierarchy, yet. Call removeFromSuperView() before adding it to a new view.")
        }
        (subviews as ArrayList<View>).add(view)
        view.superview = this
        setNeedsLayout()
    }

    /**
     * Requires a superview, since the non-null cast fails without one; superview is cleared before
     * didDetach, so didDetach reaches a delegate only if this view holds its own.
     */
    override fun removeFromSuperview() {
        (superview as View).removeSubview(this)
        superview = null
        didDetach()
    }

    private fun removeSubview(view: InflatableView) {
        (subviews as ArrayList<View>).remove(view)
        setNeedsLayout()
    }

    fun setNeedsLayout() {
        delegate?.setNeedsLayout(this)
    }

    /**
     * A change in content size affects how the parent places this view, so the parent is asked to
     * re-layout.
     */
    open fun invalidateIntrinsicContentSize() {
        superview?.setNeedsLayout()
    }

    /**
     * Explicit dimensions override the offered size, e.g. a target of (300, 200) with width 50
     * gives (50, 200).
     */
    open fun sizeThatFits(targetSize: ViewSize): ViewSize {
        return ViewSize(width?.px ?: targetSize.width, height?.px ?: targetSize.height)
    }

    fun setNeedsDisplay() {
        delegate?.setNeedsDisplay(this)
    }

    /**
     * Recurses so the whole subtree is marked for layout; setNeedsDisplaySubviews does the same
     * for drawing.
     */
    fun setNeedsLayoutSubviews() {
        setNeedsLayout()
        subviews.forEach { it.setNeedsLayoutSubviews() }
    }

    fun setNeedsDisplaySubviews() {
        setNeedsDisplay()
        subviews.forEach { it.setNeedsDisplaySubviews() }
    }

    /**
     * Pre-order walk: each parent is prepared by the delegate before its children.
     */
    open fun didAttach() {
        delegate?.prepareView(this)
        setNeedsLayout()
        for (subview in subviews) {
            subview.didAttach()
        }
    }

    /**
     * The frame is reset first, while the canvas still exists to receive it; the canvas is then
     * cleared and dropped, and the same is done down the subtree.
     */
    open fun didDetach() {
        frame = Rect.nullRect
        canvas?.clear()
        canvas = null
        delegate = null
        for (subview in subviews) {
            subview.didDetach()
        }
    }

    /*
    Gets called whenever the user touched the screen.
     */
    open fun didTouch(x: Double, y: Double, touchEvent: TouchEvent) {}

    /*
    Distributes the event to the subviews.
     */
    open fun didReceiveEvent(event: Event) {
        // Candidates must be visible, interaction-enabled and within TOUCH_TOLERANCE (10) of the
        // point. Frames containing the point sort first, and among those the later subview wins;
        // otherwise the nearest frame wins. Example: if subviews at index 0 and 1 both contain the
        // point, index 1 gets didTouch.
        if (event is TouchEvent && isVisible) {
            subviews.filter { !it.hidden && it.isUserInteractionEnabled }
                    .filter { it.frame.distanceTo(event.x, event.y) < TOUCH_TOLERANCE }
                    .sortedWith(Comparator { a, b ->
                        return@Comparator when {
                            a.frame.coordinateIsInside(event.x, event.y) && b.frame.coordinateIsInside(event.x, event.y) -> {
                                // both are inside the frame -> the later element in the list is on top
                                (subviews.indexOf(a).compareTo(subviews.indexOf(b))) * -1
                            }
                            a.frame.coordinateIsInside(event.x, event.y) -> {
                                // only A is inside the frame -> A is on top
                                -1
                            }
                            b.frame.coordinateIsInside(event.x, event.y) -> {
                                // only B is inside the frame -> B is on top
                                1
                            }
                            else -> {
                                // neither of them is inside the frame: find out who is closer
                                a.frame.distanceTo(event.x, event.y).compareTo(b.frame.distanceTo(event.x, event.y))
                            }
                        }
                    })
                    .firstOrNull()
                    ?.apply {
                        // Coordinates are made relative to the chosen frame's origin, e.g. a touch
                        // at (110, 45) on a frame at (100, 40) arrives as (10, 5).
                        didTouch(
                                event.x - this.frame.x,
                                event.y - this.frame.y,
                                event
                        )
                    }
        }

        // forwarding this event
        if (!event.shouldStopPropagation) {
            // Forwarding does not depend on isVisible, and shouldStopPropagation is checked again
            // before each subview, so a handler can keep later siblings from receiving the event.
            subviews.forEach {
                if (!event.shouldStopPropagation) {
                    it.didReceiveEvent(event)
                }
            }
        }
    }

    /**
     * Fills the frame with the background colour and draws nothing for NONE; a non-NONE colour
     * requires a canvas because of the !! assertion.
     */
    protected open fun draw(): Task<Unit> = Task {
        if (backgroundColor != CanvasColor.NONE) {
            canvas!!.drawRect(frame, borderColor = CanvasColor.NONE, fillColor = backgroundColor)
        }
    }

    /*
    Updates frames in View.
    Can be overridden by subclasses to create specific layout.
    */

    protected open fun layoutSubviews() {}

    /*
    Internal entry point for layoutSubviews().
     */
    internal fun _layoutSubviews() {
        layoutSubviews()
    }

    /*
    Internal entry point for draw().
    Subclasses can override draw() to use the canvas.
     */
    internal fun _draw(): Task<Unit> = Task {
        draw().await()
    }

    /**
     * Calculates a new aligned frame
     * If the requested size exceeds the frame size, it is cropped.
     */
    open fun calculateAlignedFrame(widthNeeded: Double,
                                   heightNeeded: Double,
                                   frame: Rect? = null,
                                   verticalAlignment: Alignment = Alignment.CENTER,
                                   horizontalAlignment: Alignment = Alignment.CENTER): Rect {
        // Example: a rect (0, 0, 100, 50) needing 40x20 centred gives (30, 15, 40, 20); needing
        // 150 wide gives offset 0 and is cropped to width 100.
        val rect = frame ?: this.frame
        var x = rect.x
        var y = rect.y
        x += calculateAlignedStartingPoint(rect.width, widthNeeded, horizontalAlignment)
        y += calculateAlignedStartingPoint(rect.height, heightNeeded, verticalAlignment)
        return Rect(x, y, min(rect.width, widthNeeded), min(rect.height, heightNeeded))
    }

    @JvmOverloads
    open fun calculateAlignedFrame(sizeNeeded: ViewSize,
                                   frame: Rect? = null,
                                   verticalAlignment: Alignment = Alignment.CENTER,
                                   horizontalAlignment: Alignment = Alignment.CENTER): Rect {
        // Converts both ViewSize dimensions to pixel amounts and delegates to the numeric
        // overload.
        return calculateAlignedFrame(sizeNeeded.width.toPx().amount, sizeNeeded.height.toPx().amount, frame, verticalAlignment, horizontalAlignment)
    }

    /**
     * BLOCK is placed like START. END with 100 available and 40 needed returns 60; whenever needed
     * is at least available, the result is 0.
     */
    open fun calculateAlignedStartingPoint(spaceAvailable: Double, spaceNeeded: Double, alignment: Alignment): Double {
        return when {
            spaceNeeded >= spaceAvailable -> 0.0            // no space left
            alignment == Alignment.START -> 0.0        // sets to start
            alignment == Alignment.BLOCK -> 0.0
            alignment == Alignment.CENTER -> max(min(spaceAvailable, (spaceAvailable - spaceNeeded) / 2), 0.0)
            alignment == Alignment.END -> max(min(spaceAvailable, spaceAvailable - spaceNeeded), 0.0)// arranges at the end
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Builds a descriptive string from frame, desired geometry, class name, name and value, so
     * views with identical data produce identical strings.
     */
    open fun hashValue(): String {
        val builder = StringBuilder()
        builder.append("Frame $frame. ")
        builder.append("Desired: [${this.x}, ${this.y} with ${this.width} x ${this.height}] ")
        builder.append("${this::class.simpleName ?: ""} @ ${this.name} ${this.value}")
        return builder.toString()
    }

    /**
     * Awaits each subview in order and unions their issues; the base view adds none of its own.
     */
    open fun compatibilityIssue(): Task<Set<CompatibilityIssue>> = Task {
        var issues = setOf<CompatibilityIssue>()
        subviews.forEach {
            issues = issues + it.compatibilityIssue().await()
        }
        issues
    }

    suspend fun awaitRendering() {
        // Throws InvalidStateException when there is no reachable delegate or it has no
        // renderingTask.
        val renderingTask = delegate?.renderingTask ?: throw InvalidStateException("Layout is not attached to rendering")
        renderingTask.await()
    }
}
