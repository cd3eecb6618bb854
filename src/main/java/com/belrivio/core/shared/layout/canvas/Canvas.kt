/*
 * Draws views onto a Screen by turning each draw call into an element type, a rect and a byte
 * payload. Every draw method ends in setElement, which asks the screen to draw the element and
 * keeps the element it returns so that clear can remove it later. Drawing only works between
 * prepare and close, because setElement throws while the canvas is closed. Legacy screens get
 * cut-down payloads: text loses its styling and rects lose their borders and fill.
 */
package com.belrivio.core.shared.layout.canvas

import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocolBytes
import com.belrivio.core.shared.textprotocol.request.SetMultipleElementsRequest
import kotlin.math.roundToInt

/**
 * The default implementation of [ICanvas].
 *
 * This class requires a [Screen] to render to. Every drawn element is sent to the [Screen]
 * and remembered, so that [clear] can remove it again.
 */
internal class Canvas(private val screen: Screen, override val supportedFontFamilies: Map<String, Font>) : ICanvas {

    override val isLegacy: Boolean
        get() = screen.isLegacy()

    /**
     * Starts false, so a fresh canvas rejects every draw until prepare is called.
     */
    private var isOpenForRendering: Boolean = false

    override var zIndex: Int? = null
    override var frame: Rect = Rect.nullRect

    /**
     * The list position of each element is also the index passed to drawElement when it was
     * created.
     */
    private val elements = mutableListOf<SetMultipleElementsRequest.Element>()

    override fun drawText(rect: Rect, value: String) {
        this.drawText(rect, AttributedText(value))
    }

    override fun clear() {
        // clear does not check the rendering state, so it also works on a closed canvas.
        for (e in elements) {
            screen.clearElement(e)
        }
        // Emptying the list resets indexing, so the next drawn element gets index 0 again.
        elements.clear()
    }

    override fun drawText(rect: Rect, attributedText: AttributedText) {
        if (isLegacy) {
            // Legacy screens get only the length-prefixed text bytes, with color, font and spacing
            // dropped. The default 17 pt goes to LEGACY_TEXT, and anything above 25.5 pt goes to
            // LEGACY_BIG_TEXT.
            if (attributedText.size > 25.5.pt) {
                setElement(Screen.ElementType.LEGACY_BIG_TEXT, rect, attributedText.valueBytes.size.toFSTPProtocolBytes() + attributedText.valueBytes)
            } else {
                setElement(Screen.ElementType.LEGACY_TEXT, rect, attributedText.valueBytes.size.toFSTPProtocolBytes() + attributedText.valueBytes)
            }
        } else {
            setElement(Screen.ElementType.TEXT, rect, attributedText.payload)
        }
    }

    override fun drawRect(rect: Rect, borderRadius: Double, borderWidth: Double, borderStyle: Int, borderColor: CanvasColor, fillColor: CanvasColor) {
        if (isLegacy) {
            // A legacy rect sends an empty payload, so every border and fill argument is ignored.
            setElement(Screen.ElementType.LEGACY_RECT, rect, byteArrayOf())
        } else {
            // Radius and width are rounded to whole numbers before encoding, so a radius of 2.5 is
            // sent as 3.
            setElement(Screen.ElementType.RECT, rect,
                borderRadius.roundToInt().toFSTPProtocolBytes() +
                        borderWidth.roundToInt().toFSTPProtocolBytes() +
                        borderStyle.toFSTPProtocolBytes(1) +
                        borderColor.payloadInfo.toFSTPProtocolBytes(1) +
                        fillColor.payloadInfo.toFSTPProtocolBytes(1))
        }
    }

    override fun drawIcon(rect: Rect, icon: Int) {
        setElement(Screen.ElementType.ICON, rect, icon.toFSTPProtocolBytes())
    }

    override fun drawBatterySymbol(rect: Rect) {
        // The battery element has no payload, only its type and rect.
        setElement(Screen.ElementType.BATTERY, rect, ByteArray(0))
    }

    private fun setElement(type: Screen.ElementType, rect: Rect, value: ByteArray) {
        // The state check runs first, so a closed canvas throws InvalidStateException even when
        // the rect is also too large.
        checkForRightStateOrThrow()

        // coordinates are limited to 255 px
        if (rect.r > 255.0 || rect.b > 255.0) {
            // Only the right and bottom edges are checked here. For example, x 200 with width 60
            // gives r 260 and is rejected.
            throw InvalidArgumentException("Rect $rect is too big for the screen. " +
                    "Please use a smaller frame or check for bug in layout system."
            )
        }

        // The index is taken before the add, so the first element gets 0, the second gets 1, and
        // so on.
        val newElement = screen.drawElement(type, rect, value, elements.size, this)
        elements.add(newElement)
    }

    private fun checkForRightStateOrThrow() {
        if (!isOpenForRendering) {
            throw InvalidStateException("Canvas not ready for drawing. Did you directly call view.draw?")
        }
    }

    override fun close() {
        isOpenForRendering = false
    }

    override fun prepare() {
        isOpenForRendering = true
    }

    override fun toString(): String {
        return "Canvas Elements: ${elements.size} Frame: $frame"
    }
}
