package com.belrivio.core.shared.layout.canvas

import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.font.LiberationMono
import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocolBytes
import com.belrivio.core.shared.util.toByteArray
import kotlin.math.roundToInt

/**
 * A text "string" to be drawn with [ICanvas.drawText]. Please note that only up to 49 Characters
 * are supported; longer values are cut off.
 */
data class AttributedText(
   var value: String,
   val color: CanvasColor = CanvasColor.BLACK,
   val family: Font = LiberationMono(),
   var size: Size = 17.pt,
   val charSpacing: Size = 1.px
) {
    /**
     * Only construction cuts the text to 49 characters; value is a var, so a later assignment is
     * not truncated.
     */
    init {
        // maximum length of value is 49
        value = value.take(49)
    }

    /**
     * Re-encodes to Windows-1252 on every access, so the length prefix and the bytes written after
     * it come from the same encoding.
     */
    val valueBytes: ByteArray
        get() {
            return BELRIVIOEncoding.stringToByteArray(value, BELRIVIOEncoding.WINDOWS_1252)
        }

    /**
     * Field order is color, font code, size in whole points, spacing in whole pixels, byte length,
     * then bytes. For example, 17.pt becomes 17 and 1.6px becomes 2.
     */
    val payload: ByteArray
        get() = color.payloadInfo.toFSTPProtocolBytes(1) +
                family.protocolCode.toByteArray() +
                size.toPt().amount.roundToInt().toFSTPProtocolBytes() +
                charSpacing.toPx().amount.roundToInt().toFSTPProtocolBytes() +
                valueBytes.size.toFSTPProtocolBytes() +
                valueBytes

    override fun toString(): String {
        return "[" + value + ", " + color  + ", " + family + ", " + size + ", " + charSpacing + "]"
    }
}
