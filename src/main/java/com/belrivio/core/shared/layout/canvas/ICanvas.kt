package com.belrivio.core.shared.layout.canvas

import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.font.LiberationMono

/**
 * The Canvas is the way a view draws its content. It provides methods for
 * drawing various types of elements on the [Screen].
 */
interface ICanvas {

    /**
     * Fonts the canvas can render, looked up by name.
     */
    val supportedFontFamilies: Map<String, Font>

    /** The frame determining where in the view hierarchy the canvas is. */
    var frame: Rect

    /** The zIndex is used to order elements in the view hierarchy. Most elements
     * don't need this and can use the default null value. */
    var zIndex: Int?

    val isLegacy: Boolean

    /**
     * The textValue is drawn in the given rect.
     */
    fun drawText(rect: Rect, value: String)

    /**
     * The textValue is drawn in the given rect.
     * For all formatting options see [AttributedText]
     */
    fun drawText(rect: Rect, attributedText: AttributedText)

    /**
     * The defaults match AttributedText's, so omitting them draws the same as drawText(rect,
     * value).
     */
    fun drawText(
        rect: Rect,
        text: String,
        color: CanvasColor = CanvasColor.BLACK,
        family: Font = LiberationMono(),
        size: Size = 17.pt,
        charSpacing: Size = 1.px
    ) {
        // Goes through the AttributedText overload, so the 49-character cut and the
        // implementation's legacy handling still apply.
        drawText(rect, AttributedText(text, color, family, size, charSpacing))
    }

    /**
     * Draws rect on the [Screen]
     */
    fun drawRect(
        rect: Rect,
        borderRadius: Double = 0.0,
        borderWidth: Double = 1.0,
        borderStyle: Int = 0,
        borderColor: CanvasColor = CanvasColor.BLACK,
        fillColor: CanvasColor = CanvasColor.NONE
    )

    /**
     * Draw the icon masked by [rect].
     *
     * @param rect Where to draw. This is used as the bounding rect for the icon.
     * @param icon The icon ID
     */
    fun drawIcon(rect: Rect, icon: Int)

    /**
     * Draw the battery symbol at [rect].
     */
    fun drawBatterySymbol(rect: Rect)

    /**
     * Prepares the Canvas for external use.
     */
    fun prepare()

    /**
     * Closes the Canvas for external use and prevents new elements from being rendered.
     */
    fun close()

    /**
     * Clear the whole canvas from the elements that are drawn on it.
     */
    fun clear()
}
