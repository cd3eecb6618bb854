/*
 * Describes a screen's physical size in inches, its pixel size and its touch resolution, and
 * builds one from a text response payload. The Factory reads a length-prefixed width field, then a
 * length-prefixed height field, then fixed two-character number fields, and passes the results to
 * the constructor. The derived maxTouchPoint values and frame are computed once, at construction,
 * from the constructor arguments.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.soywiz.klock.DateTime

open class ScreenInfo(
    val widthInInch: Double,
    val heightInInch: Double,
    val widthPx: Double,
    val heightPx: Double,
    val touchResolutionX: Int,
    val touchResolutionY: Int,
    val infoCreated: DateTime = DateTime.now()
) {

    /**
     * Highest addressable touch coordinate, since touch points start at zero: a resolution of 1024
     * gives 1023.
     */
    val maxTouchPointX = touchResolutionX - 1
    val maxTouchPointY = touchResolutionY - 1

    /**
     * Screen bounds in pixels, anchored at the origin.
     */
    val frame = Rect(0.0, 0.0, widthPx, heightPx)

    object Factory : ResponseObjectFactory<ScreenInfo> {
        @Suppress("MagicNumber")
        override fun factory(response: Response<ScreenInfo>): ScreenInfo {
            try {
                // Expected layout is: width length, width text, height length, height text,
                // two-character touch X and Y fields, and then an optional second pair of
                // two-character X and Y fields.
                val statusMessage = response.payload.toString()
                // Two-digit length prefix of the width field, followed by the width itself
                val lenStatusMsg = statusMessage.substring(0, 2)
                val lengthOfStatusMessage = parseFSTPProtocolNumberToInt(lenStatusMsg)
                // Two-digit length prefix of the height field, directly after the width
                val lenTailMsg = statusMessage.substring(lengthOfStatusMessage + 2, lengthOfStatusMessage + 4)
                val lengthOfTailMessage = parseFSTPProtocolNumberToInt(lenTailMsg)

                // Minimum length is both text fields plus four two-character fields; for a width
                // length of 3 and a height length of 4 that is 15 characters.
                if ((statusMessage.length < lengthOfStatusMessage + lengthOfTailMessage + 8) || lengthOfStatusMessage < 0 || lengthOfTailMessage < 0) {
                    throw MessageFormatException("wrong format for screen message", response.stringPayload)
                }
                val widthInInch = statusMessage.substring(2, 2 + lengthOfStatusMessage).toDouble()
                val heightInInch =
                    statusMessage.substring(4 + lengthOfStatusMessage, 4 + lengthOfStatusMessage + lengthOfTailMessage).toDouble()
                // The first pair sits directly after the height text; with lengths 3 and 4 it
                // occupies characters 11 to 13 and 13 to 15.
                val touchResolutionX =
                    parseFSTPProtocolNumberToInt(statusMessage.substring(8 + lengthOfStatusMessage + lengthOfTailMessage - 4, 8 + lengthOfStatusMessage + lengthOfTailMessage - 2))
                val touchResolutionY =
                    parseFSTPProtocolNumberToInt(statusMessage.substring(8 + lengthOfStatusMessage + lengthOfTailMessage - 2, 8 + lengthOfStatusMessage + lengthOfTailMessage))
                var maxResolutionX: Int = touchResolutionX
                var maxResolutionY: Int = touchResolutionY

                // In the same example, an optional second pair at characters 15 to 19 overrides
                // the touch resolution; without it, the first pair is reused.
                if (statusMessage.length >= 12 + lengthOfStatusMessage + lengthOfTailMessage) {
                    maxResolutionX = parseFSTPProtocolNumberToInt(statusMessage.substring(8 + lengthOfStatusMessage + lengthOfTailMessage, 10 + lengthOfStatusMessage + lengthOfTailMessage))
                    maxResolutionY = parseFSTPProtocolNumberToInt(statusMessage.substring(10 + lengthOfStatusMessage + lengthOfTailMessage, 12 + lengthOfStatusMessage + lengthOfTailMessage))
                }

                // The first pair becomes the pixel size and the possibly overridden pair becomes
                // the touch resolution, so frame and maxTouchPoint can come from different fields.
                return ScreenInfo(
                    widthInInch = widthInInch, heightInInch = heightInInch,
                    widthPx = touchResolutionX.toDouble(), heightPx = touchResolutionY.toDouble(),
                    touchResolutionX = maxResolutionX, touchResolutionY = maxResolutionY
                )
            } catch (iob: IndexOutOfBoundsException) {
                // Short payloads and unparsable numbers both surface as MessageFormatException
                // carrying the raw payload.
                throw MessageFormatException("wrong format for screen message", response.stringPayload, iob)
            } catch (pie: NumberFormatException) {
                throw MessageFormatException("wrong format for screen message", response.stringPayload, pie)
            }
        }
    }
}
