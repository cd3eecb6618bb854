/*
 * Text helpers for views and cells that pick a font size, wrap text into lines and draw those
 * lines into a frame on the view's canvas. The View functions need delegate set to reach the
 * device, and drawing also needs canvas; the !! operators throw when either is null. The Cell
 * variants cast to View and fill every omitted argument from the cell's own properties.
 * drawTextInFrame chains the other functions: it resolves the size, wraps lines at that size,
 * places the whole block vertically, then aligns or justifies each line horizontally.
 */
@file:JvmName("View_RenderingExtensionsKt")

package com.belrivio.core.shared.layout.rendering

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.AttributedText
import com.belrivio.core.shared.layout.canvas.CanvasColor
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.element.Cell
import com.belrivio.core.shared.layout.font.Alignment
import com.belrivio.core.shared.layout.font.BlockLineCharSpacing
import com.belrivio.core.shared.layout.font.BlockLineMultiWord
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.font.WrapMode
import com.belrivio.core.shared.platform.Log
import kotlin.jvm.JvmName

fun View.fontSizeForSpace(
    text: String,
    availableSize: ViewSize,
    font: Font,
    fontSize: Size,
    wrapMode: WrapMode,
    characterSpacing: Size,
    maxLines: Int?,
    lineHeight: Size
): Size {
    // An explicit size is only snapped to the closest size the font supports on the device. Only
    // Size.AUTO makes the font search for a size that fits the text into availableSize under the
    // given wrap mode, spacing, line height and line limit.
    return if (fontSize != Size.AUTO) {
        font.closestSupportedFontSize(fontSize, this.delegate!!.device)
    } else {
        font.fontSizeForSpace(
            text = text, availableSize = availableSize,
            characterSpacing = characterSpacing, lineHeight = lineHeight,
            wrapMode = wrapMode, maximumLines = maxLines,
            device = this.delegate!!.device
        )
    }
}

@JvmName("cellFontSizeForSpace")
fun Cell.fontSizeForSpace(
    text: String,
    availableSize: ViewSize,
    font: Font = this.fontUsed,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines,
    lineHeight: Size = this.lineHeight
) = (this as View).fontSizeForSpace(text, availableSize, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight)

fun View.linesForSpace(
    text: String,
    availableWidth: Double,
    font: Font,
    fontSize: Size,
    wrapMode: WrapMode,
    characterSpacing: Size,
    maxLines: Int?
): List<String>
{
    // Break points depend only on availableWidth. Height is not checked here, so the number of
    // lines is limited only by maxLines.
    var lines = font.wrapInLines(text, wrapMode, fontSize, characterSpacing, availableWidth, this.delegate!!.device)

    if (maxLines != null)
    {
        // Extra lines are dropped, not shortened. A negative maxLines makes take() throw.
        lines = when (maxLines)
        {
            1 -> lines.take(1)
            else -> lines.take(maxLines)
        }
    }

    return lines
}

@JvmName("cellLinesForSpace")
fun Cell.linesForSpace(
    text: String,
    availableWidth: Double,
    font: Font = this.fontUsed,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines
): List<String> = (this as View).linesForSpace(text, availableWidth, font, fontSize, wrapMode, characterSpacing, maxLines)

fun View.drawTextInFrame(
    text: String,
    frame: Rect,
    font: Font,
    fontSize: Size,
    wrapMode: WrapMode,
    characterSpacing: Size,
    maxLines: Int?,
    lineHeight: Size,
    verticalAlignment: Alignment,
    horizontalAlignment: Alignment,
    textColor: CanvasColor
)
{
    // The size is resolved first because both the wrapping and the pixel line height depend on it.
    // Lines are then wrapped at the resolved size, never at Size.AUTO.
    val currentFontSize = this.fontSizeForSpace(text, frame.size, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight)
    val lines = this.linesForSpace(text, frame.width, font, currentFontSize, wrapMode, characterSpacing, maxLines)

    // The block height is the line height in pixels times the line count. For example, 20 px and 3
    // lines give 60 px, which is then placed within frame.height according to verticalAlignment.
    val yStart = frame.y + this.calculateAlignedStartingPoint(
        frame.height,
        lineHeight.toPx(currentFontSize).amount * lines.size,
        verticalAlignment
    )

    lines.forEachIndexed { lineIndex, currentLine ->
        val lineY = yStart + lineHeight.toPx(currentFontSize).amount * lineIndex

        val textSize = font.sizeOfText(
            text = currentLine,
            size = currentFontSize,
            charSpacing = characterSpacing,
            device = this.delegate!!.device
        )

        // only draw lines that fit at least half into the frame
        if (lineY + textSize.height * 0.5 <= frame.b) {
            when {
                // Block alignment justifies every line except the last one, which falls through to
                // the normal aligned drawing below.
                horizontalAlignment == Alignment.BLOCK && lineIndex != lines.indices.last -> {
                    when (val blockLine = font.calculateBlockLine(
                        line = currentLine,
                        size = currentFontSize,
                        charSpacing = characterSpacing,
                        availableWidth = frame.width,
                        device = this.delegate!!.device
                    )) {
                        is BlockLineMultiWord -> {
                            // Each word is drawn from its start offset to the right edge of the
                            // frame and keeps the line's own character spacing.
                            blockLine.words.forEach { (spaceStart, text) ->
                                this.canvas!!.drawText(
                                    frame.copy(x = frame.x + spaceStart, y = lineY, width = frame.width - spaceStart, height = lineHeight.toPx(currentFontSize).amount),
                                    AttributedText(text, textColor, font, currentFontSize, characterSpacing)
                                )
                            }
                        }
                        is BlockLineCharSpacing -> {
                            // This line is justified by the character spacing the font computed
                            // for it and spans the full frame width.
                            this.canvas!!.drawText(
                                frame.copy(y = lineY, height = lineHeight.toPx(currentFontSize).amount),
                                AttributedText(currentLine, textColor, font, currentFontSize, blockLine.charSpacing)
                            )
                        }
                    }
                }
                else -> {
                    // The measured text is aligned inside a one-line slot at lineY, so
                    // verticalAlignment also acts within each line.
                    this.canvas!!.drawText(
                        this.calculateAlignedFrame(
                            widthNeeded = textSize.width,
                            heightNeeded = textSize.height,
                            frame = frame.copy(y = lineY, height = lineHeight.toPx(currentFontSize).amount),
                            verticalAlignment = verticalAlignment,
                            horizontalAlignment = horizontalAlignment
                        ),
                        AttributedText(currentLine, textColor, font, currentFontSize, characterSpacing)
                    )
                }
            }
        }
        else
        {
            // A skipped line is logged with the space left below its top, and the loop goes on to
            // check the following lines.
            Log.d(Cell.TAG, "Do not draw line '$currentLine' due to insufficient space (${frame.b - lineY}).")
        }
    }
}

/**
 * With no arguments, this draws the cell's value into its own frame using all of the cell's text
 * settings.
 */
@JvmName("cellDrawTextInFrame")
fun Cell.drawTextInFrame(
    text: String = this.value,
    frame: Rect = this.frame,
    font: Font = this.fontUsed,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines,
    lineHeight: Size = this.lineHeight,
    verticalAlignment: Alignment = this.verticalAlignment,
    horizontalAlignment: Alignment = this.horizontalAlignment,
    textColor: CanvasColor = this.textColor
) = (this as View).drawTextInFrame(
    text, frame, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight, verticalAlignment, horizontalAlignment, textColor
)
