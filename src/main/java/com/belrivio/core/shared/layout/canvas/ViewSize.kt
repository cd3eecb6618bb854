/*
 * Pairs a width and a height Size and builds new pairs by subtracting or adding padding on each
 * axis.
 */
package com.belrivio.core.shared.layout.canvas

data class ViewSize(
        val width: Size,
        val height: Size
) {
    constructor(width: Double, height: Double) : this(width.px, height.px)
    companion object {
        val NO_INTRINSIC_SIZE = ViewSize(Size.AUTO, Size.AUTO)
    }

    fun removingPadding(
            paddingLeft: Size = 0.px,
            paddingTop: Size = 0.px,
            paddingRight: Size = 0.px,
            paddingBottom: Size = 0.px
    ): ViewSize {
        // Left and right come off the width, and top and bottom off the height. Results are in px
        // unless the width or height is AUTO, which passes through unchanged.
        return ViewSize(
                this.width.minus(paddingLeft).minus(paddingRight),
                this.height.minus(paddingTop).minus(paddingBottom)
        )
    }

    fun addingPadding(
            paddingLeft: Size = 0.px,
            paddingTop: Size = 0.px,
            paddingRight: Size = 0.px,
            paddingBottom: Size = 0.px
    ): ViewSize {
        return ViewSize(
                this.width.plus(paddingLeft).plus(paddingRight),
                this.height.plus(paddingTop).plus(paddingBottom)
        )
    }



}
