package com.belrivio.core.shared.layout.font

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pt
import com.belrivio.core.shared.layout.canvas.px
import com.soywiz.korio.lang.InvalidArgumentException
import kotlin.math.abs

/**
 * A [Font] defines how text can be displayed
 */
sealed interface Font {
    /**
     * Supported Sizes with matching font characters
     */
    val supportedSizes: Map<Size, FontCharacterInfo>
    /**
     * Ascending by pixel size, so first() is the smallest size; the size searches below rely on
     * this order, and first() throws if supportedSizes is empty.
     */
    val supportedSizeList: List<Size>
        get() = supportedSizes.keys.sortedBy { it.toPx().amount }

    /**
     * The name of the font
     */
    val name: String

    /**
     * The [ProtocolCode] to use this font
     */
    val protocolCode: String

    /**
     * If the font is bold
     */
    val isBold: Boolean

    /**
     * If the font is italic
     */
    val isItalic: Boolean


    /**
     * The order of NEW_LINE_CHARS matters: split takes the first delimiter that matches at each
     * position, so listing "\r\n" first makes it one break, not two.
     */
    companion object {
        /** Character that can make a new line. This should trigger a line break no matter the [WrapMode] */
        val NEW_LINE_CHARS = listOf("\r\n", "\n", "\r")

        /** Character to break text at to keep words complete. This is important to be able to properly wrap text */
        val WRAP_CHARS = setOf(' ', '-', '\t')
    }

    /**
     * Closest supported [Font] size
     *
     * @param size the wanted [Size]
     * @return the closest supported [FontSize] based on the given [size]
     */
    fun closestSupportedFontSize(size: Size, device: BELRIVIODevice): Size {
        // Devices with older protocol versions only support the two sizes 17pt and 34pt
        val supportedFontSizes = if (
            device.deviceVersions?.protocolVersion?.let { it.compareTo(Screen.MULTI_UPDATE_VERSION) == -1 } == true
        ) listOf(17.pt, 34.pt) else supportedSizeList

        // Requests below the smallest size snap to it; otherwise the size nearest in pixels wins,
        // and on a tie minByOrNull keeps the earlier, smaller size.
        return if (size < supportedFontSizes.first()) supportedFontSizes.first()
        else size.toPx().amount.let { sizeInPx ->
            supportedFontSizes.minByOrNull { abs(it.toPx().amount.minus(sizeInPx)) }
        } ?: supportedFontSizes.first()
    }

    /**
     * Wrap the given [text] into lines for the specified constraints
     *
     * @param text the text to wrap in its lines
     * @param wrapMode [WrapMode] to be used
     * @param size [Size] of the font
     * @param charSpacing character spacing to apply
     * @param availableWidth width available to display the content
     * @param device the [BELRIVIODevice] to render this Text for
     */
    fun wrapInLines(
        text: String,
        wrapMode: WrapMode,
        size: Size,
        charSpacing: Size,
        availableWidth: Double,
        device: BELRIVIODevice,
    ): List<String> =
        text.split(*NEW_LINE_CHARS.toTypedArray())
            .let { lines ->
                when (wrapMode) {
                    // Explicit line breaks still split the text, but no line is shortened, even
                    // when wider than availableWidth.
                    WrapMode.NO_WRAP -> lines
                    WrapMode.WRAP -> {
                        lines.map { line ->
                            buildList<String> {
                                if (sizeOfText(line, size, charSpacing, device).width <= availableWidth) {
                                    add(line)
                                } else {
                                    var currentLine = ""
                                    var wordAccumulator = ""

                                    // wordAccumulator collects the current word; at each wrap
                                    // character the word joins currentLine if both fit, otherwise
                                    // currentLine is emitted and the word starts the next line.
                                    for (char in line) {
                                        if (char in WRAP_CHARS) {

                                            val accumulatorFits = sizeOfText(
                                                "$currentLine$wordAccumulator",
                                                size,
                                                charSpacing,
                                                device
                                            ).width <= availableWidth

                                            if (accumulatorFits) {
                                                currentLine += wordAccumulator
                                            } else {
                                                add(currentLine.trimEnd())
                                                currentLine = wordAccumulator
                                            }

                                            // The wrap character stays at the end of the line;
                                            // trimEnd later drops a trailing space or tab but
                                            // keeps a '-'.
                                            currentLine += char
                                            wordAccumulator = ""
                                        } else {
                                            // Break the word itself if it no longer fits on a line
                                            if (sizeOfText(
                                                    "$wordAccumulator$char",
                                                    size,
                                                    charSpacing,
                                                    device
                                                ).width > availableWidth
                                            ) {
                                                if (currentLine.isNotEmpty()) {
                                                    add(currentLine.trimEnd())
                                                    currentLine = ""
                                                }
                                                add("$wordAccumulator-")
                                                wordAccumulator = ""
                                            }

                                            wordAccumulator += char
                                        }
                                    }

                                    // The last word gets the same fit check as at a wrap
                                    // character, since no wrap character follows it.
                                    if (wordAccumulator.isNotEmpty()) {
                                        currentLine = (if (sizeOfText(
                                                "$currentLine$wordAccumulator",
                                                size,
                                                charSpacing,
                                                device
                                            ).width > availableWidth
                                        ) {
                                            add(currentLine.trimEnd())
                                            ""
                                        }  else currentLine) + wordAccumulator
                                    }

                                    if (currentLine.isNotEmpty()) add(currentLine.trimEnd())
                                }
                            }
                        }.flatten()
                    }
                }
            }


    /**
     * The width of the specified text.
     *
     * @param text The text to get the width from.
     * @param charInfo The FontCharacterInfo for this text
     * @param charSpacing the space between each character
     * @param device The device to get the width from.
     */
    fun widthOfText(text: String, charInfo: FontCharacterInfo, charSpacing: Size, device: BELRIVIODevice): Double {
        // Width is the sum of character widths plus charSpacing, truncated to whole pixels,
        // between each pair; unknown characters count as unknownCharacterWidth. Example: widths 5
        // and 6 with 2.7px spacing give 13.
        var length: Double = 0.0

        text.forEach { char ->
            charInfo.widthMap[char]?.let {
                length = (if (length != 0.0) length.plus(it).plus(charSpacing.toPx().amount.toInt()) else it)
            } ?: run {
                length = if (length == 0.0) charInfo.unknownCharacterWidth
                else (length + charInfo.unknownCharacterWidth + charSpacing.toPx().amount.toInt())
            }
        }

        return length
    }

    /**
     * Calculate the [Rect] needed to display the specified [text] for this [Device]
     *
     * @param text the text to get the size for
     * @param size the size of the [Font]
     * @param charSpacing the spacing to apply between the characters
     * @param device the [BELRIVIODevice] to display it on
     */
    fun sizeOfText(text: String, size: Size, charSpacing: Size, device: BELRIVIODevice): Rect {
        if (size == Size.AUTO) throw InvalidArgumentException("FontSize must not be AUTO for sizeOfText")

        // Height and character widths come from the closest supported size, not the requested one;
        // getValue throws if that size, such as 17pt or 34pt on older devices, is not a key.
        val properSize = closestSupportedFontSize(size, device)

        // Return the estimated size
        return Rect(
            0.0,
            0.0,
            widthOfText(text, supportedSizes.getValue(properSize), charSpacing, device),
            properSize.toPx().amount
        )
    }

    /**
     * Calculate the [Size] of the text to make it fill the amount of horizontal space specified by [availableWidth]
     *
     * @param text the text to get the size for
     * @param availableWidth the width in px to match
     * @param characterSpacing the spacing to apply between the characters
     * @param device the [BELRIVIODevice] to display it on
     */
    fun fontSizeForWidth(
        text: String,
        availableWidth: Double,
        characterSpacing: Size,
        device: BELRIVIODevice
    ): Size {
        var size: Size = supportedSizeList.first()

        // No early exit: the last size in ascending order whose width is strictly below
        // availableWidth wins, else the smallest size.
        supportedSizeList.forEach { currFontSize ->
            sizeOfText(text, currFontSize, characterSpacing, device).let recFontSize@{
                if (it.width < availableWidth) {
                    size = currFontSize
                }
            }
        }

        return size
    }


    /**
     * Get the proper font size, for a given text and size configuration
     *
     * @param text the text to get the size for
     * @param availableSize the available space for the text to be displayed in
     * @param characterSpacing the spacing to apply between the characters
     * @param lineHeight the space between the lines
     * @param wrapMode the [WrapMode] to be applied
     * @param maximumLines How many lines are maximum used
     * @param device the [BELRIVIODevice] to display it on
     */
    fun fontSizeForSpace(
        text: String,
        availableSize: ViewSize,
        characterSpacing: Size,
        lineHeight: Size,
        wrapMode: WrapMode,
        maximumLines: Int?,
        device: BELRIVIODevice
    ): Size {
        var size = supportedSizeList.first()

        // Sizes are tried from smallest up and the loop stops at the first that overflows, so the
        // result is the largest size before it, or the smallest if none fits.
        for (currFontSize in supportedSizeList) {
            val lines = wrapInLines(
                text = text,
                wrapMode = wrapMode,
                size = currFontSize,
                charSpacing = characterSpacing,
                availableWidth = availableSize.width.toPx().amount,
                device = device
            )

            // maximumLines caps the row count only within 1 until lines.size; null, zero, negative
            // or larger values use every wrapped line.
            val rowsCount =
                    if (maximumLines == null) lines.size
                    else if (maximumLines in 1..(lines.size - 1)) maximumLines
                    else lines.size

            // lineHeight is resolved against the font size being tried.
            val heightOfSingleLine = lineHeight.toPx(currFontSize).amount

            // Every wrapped line is measured for width, and an AUTO dimension never
            // counts as overflowing.
            val widthOverflows =
                (lines.maxOfOrNull { sizeOfText(it, currFontSize, characterSpacing, device).width } ?: 0.0).px > availableSize.width && availableSize.width != Size.AUTO
            val heightOverflows =
                (rowsCount * heightOfSingleLine).px > availableSize.height && availableSize.height != Size.AUTO

            if (!heightOverflows && !widthOverflows) size = currFontSize
            else break
        }

        return size
    }

    /**
     * Calculate the block line from the given parameters.
     * Wrap in lines must be done first to make a valid call to this method
     *
     * @param line the line to get the spread of
     * @param size the font size
     * @param charSpacing the default spacing between characters
     * @param availableWidth the width available
     * @param device the device context
     */
     fun calculateBlockLine(line: String, size: Size, charSpacing: Size, availableWidth: Double, device: BELRIVIODevice): BlockLine {
        // Dropping empty pieces keeps runs of spaces from producing empty words.
        val words: List<String> = line.split(' ').filter { it.isNotEmpty() }

        return if (words.size == 1) {
            val word = words.first().trim()
            if (word.length <= 1) return BlockLineCharSpacing(charSpacing)
            val wordSizeRect = sizeOfText(word, size, charSpacing, device)
            val wordSpacing = charSpacing.toPx().amount.toInt() * (word.length - 1)
            // Example: 100px available, a 4-character word measuring 70px and 2px spacing give
            // (100 - 70 + 6) / 3 = 12px.
            val sumRemainingCharSpacing = (availableWidth - wordSizeRect.width + wordSpacing) / (word.length - 1)

            return BlockLineCharSpacing(sumRemainingCharSpacing.px)
        } else {

            val spaceCharacterWidth = sizeOfText(text = " ", size, charSpacing, device).width
            // The width left after setting the words without spaces is shared by the gaps between
            // them, for example (100 - 76) / 2 = 12px for three words.
            val consecutiveSpaceWidth = (availableWidth - sizeOfText(words.joinToString(""), size, charSpacing, device).width) / (words.size - 1)

            // A gap narrower than a plain space means the line is not stretched and keeps the
            // default character spacing.
            if (consecutiveSpaceWidth < spaceCharacterWidth) {
                return BlockLineCharSpacing(charSpacing)
            }

            // Each key is the x offset of its word, starting at 0 and advancing by the word's
            // width plus one gap.
            var start = 0.0
            return BlockLineMultiWord(words.associateBy { word ->
                start.also { start += consecutiveSpaceWidth + sizeOfText(word, size, charSpacing, device).width }
            })

        }

    }
}
