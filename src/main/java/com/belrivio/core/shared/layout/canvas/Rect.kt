/*
 * Holds a position and size in px and makes new rects for padding, shrinking and moving, without
 * changing the original. The init block rejects a negative width or height, and every derived rect
 * passes through it. Canvas uses r and b to check screen bounds.
 */
package com.belrivio.core.shared.layout.canvas

import com.soywiz.korio.lang.InvalidArgumentException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Rect is a rectangle that has a top-left position in **px** and its width and heights are non-negative sizes
 * in **px**.
 */
data class Rect(val x: Double, val y: Double, val width: Double, val height: Double) {

    /**
     * A zero width or height is allowed, as in nullRect.
     */
    init {
        if (width < 0 || height < 0) {
            throw InvalidArgumentException("Cannot initiate Rect with width or height smaller than 0")
        }
    }

    constructor(x: Double, y: Double, size: ViewSize) : this(x, y, size.width.toPx().amount, size.height.toPx().amount)

    val size: ViewSize
        get() = ViewSize(width.px, height.px)

    val r: Double
        get() = x + width
    val b: Double
        get() = y + height
    val l: Double
        get() = x
    val t: Double
        get() = y

    override fun toString(): String {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]"
    }

    /**
     * Each padding is capped at half its dimension, so the result never has a negative size. For
     * example, width 10 with left and right padding of 8 caps both to 5 and gives width 0 at x +
     * 5.
     */
    fun withPadding(leftPadding: Double, topPadding: Double, rightPadding: Double, bottomPadding: Double): Rect {
        val adjustedLeftPadding = min(width / 2, leftPadding)
        val adjustedRightPadding = min(width / 2, rightPadding)
        val adjustedTopPadding = min(height / 2, topPadding)
        val adjustedBottomPadding = min(height / 2, bottomPadding)
        return Rect(
            x + adjustedLeftPadding,
            y + adjustedTopPadding,
            width - adjustedLeftPadding - adjustedRightPadding,
            height - adjustedTopPadding - adjustedBottomPadding
        )
    }

    /**
     * A padding whose pxAmount is null counts as 0.
     */
    fun withPadding(leftPadding: Size, topPadding: Size, rightPadding: Size, bottomPadding: Size): Rect {
        return withPadding(
            leftPadding.pxAmount ?: 0.0,
            topPadding.pxAmount ?: 0.0,
            rightPadding.pxAmount ?: 0.0,
            bottomPadding.pxAmount ?: 0.0
        )
    }

    fun coordinateIsInside(x: Double, y: Double): Boolean {
        // Edges count as inside, so a point on the border is inside.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height
    }

    /**
     * Clamps the point to the nearest point of the rect and returns the straight-line distance.
     * For rect (0, 0, 10, 10) and point (13, 14), the nearest point is (10, 10), giving dx 3, dy 4
     * and a distance of 5.
     */
    fun distanceTo(x: Double, y: Double): Double {
        if (coordinateIsInside(x, y)) {
            return 0.0
        }
        val wx = max(min(x, this.x + width), this.x)
        val wy = max(min(y, this.y + height), this.y)
        val dx = x - wx
        val dy = y - wy
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Shrinks from the right and bottom while keeping the origin, and floors the size at 0.
     */
    fun reduced(byX: Double, byY: Double): Rect {
        return Rect(x, y, max(0.0, this.width - byX), max(0.0, this.height - byY))
    }

    fun moved(byX: Double, byY: Double): Rect {
        // The new position is clamped to 0, so moving left or up past the origin stops there while
        // the size stays unchanged.
        return Rect(max(0.0, x + byX), max(y + byY, 0.0), this.width, this.height)
    }

    companion object {

        val nullRect = Rect(0.0, 0.0, 0.0, 0.0)
    }
 }
