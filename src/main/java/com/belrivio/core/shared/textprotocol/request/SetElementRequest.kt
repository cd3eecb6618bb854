/*
 * Sets one screen element. It passes empty placeholders to AckRequest and overrides action and
 * payload, so the payload getter decides what is sent, rebuilt from the fields on every read.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocolBytes
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.util.String
import kotlin.math.roundToInt

internal class SetElementRequest(
    val screen: Int,
    val elementNumber: Int,
    val type: Screen.ElementType,
    val rect: Rect,
    val value: ByteArray,
    cancellationToken: CancellationToken? = null
) : AckRequest("", EncodedMessage.EMPTY, cancellationToken)
{
    override val action = "SetElement"
    /**
     * String(value) renders the raw value bytes as text for logs.
     */
    override val debugInfo: String
        get() = super.debugInfo + " Element $type with rect $rect and value ${String(value)}"

    override val payload: EncodedMessage
        get() {
            // Screen, element number and type go through toFSTPProtocolBytes(1), the rect values
            // through its default form, and the value bytes are appended raw; rect values are
            // rounded to the nearest integer, so x = 2.5 becomes 3.
            return EncodedMessage(
                screen.toFSTPProtocolBytes(1) +
                        elementNumber.toFSTPProtocolBytes(1) +
                        type.typeInteger.toFSTPProtocolBytes(1) +
                        rect.x.roundToInt().toFSTPProtocolBytes() +
                        rect.y.roundToInt().toFSTPProtocolBytes() +
                        rect.width.roundToInt().toFSTPProtocolBytes() +
                        rect.height.roundToInt().toFSTPProtocolBytes() +
                        value
            )
        }

}
