/*
 * Batches several screen elements into one acknowledged request. Elements are appended through
 * addElement, which refuses any element that would bring the encoded payload to MAXIMUM_LENGTH, so
 * callers must check the returned Boolean and start another request when it is false. The payload
 * is recomputed from the element list on every read: a length prefix, then each element's bytes in
 * insertion order.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.layout.canvas.ICanvas
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.util.String
import com.belrivio.core.shared.util.toByteArray
import kotlin.math.roundToInt

class SetMultipleElementsRequest(cancellationToken: CancellationToken? = null) :
    AckRequest("", EncodedMessage.EMPTY, cancellationToken) {
    /**
     * Returns a copy made by toList, so callers cannot change the list behind the size check in
     * addElement.
     */
    @Suppress("unused")
    val elements
        get() = elementList.toList()

    override val action = "SetMultipleElements"

    companion object {
        const val MAXIMUM_LENGTH = 177
    }

    private val elementList = mutableListOf<Element>()

    override val debugInfo: String
        get() = super.debugInfo + "${elementList.size} Elements (${elementList.joinToString(", ") { it.debug }})"

    override val payload: EncodedMessage
        get() {
            val payloads = elementList.fold(ByteArray(0)) { acc, element -> acc + element.payload }
            // The prefix is the summed element byte count passed through toFSTPProtocol(3); with
            // no elements that count is 0.
            return EncodedMessage(payloads.size.toFSTPProtocol(3).toByteArray() + payloads)
        }

    fun addElement(screen: Int, elementNumber: Int, type: Screen.ElementType, rect: Rect, value: ByteArray): Boolean {
        return addElement(Element(screen, elementNumber, type, rect, value))

    }

    fun addElement(element: Element): Boolean {
        // The check counts the whole current payload, prefix included, plus the new element, and
        // needs a strict less-than: a 150-byte payload accepts a 26-byte element (176) but rejects
        // a 27-byte one (177).
        return if (payload.size + element.payload.size < MAXIMUM_LENGTH) {
            elementList.add(element)
            true
        } else {
            false
        }
    }

    /**
     * Only the first five fields are encoded; isNullElement, canvasZIndex and canvas stay out of
     * the payload.
     */
    data class Element(
        val screen: Int,
        val elementNumber: Int,
        val type: Screen.ElementType,
        val rect: Rect,
        val value: ByteArray,
        val isNullElement: Boolean = false,
        val canvasZIndex: Int = 0,
        val canvas: NimWeakReference<ICanvas>? = null
    ) {
        companion object {
            /**
             * [Element.isNullElement] can be used to figure out if this is an intentional null element,
             * a null element is not equal to null.
             */
            fun nullElement(screen: Int, elementNumber: Int) =
                Element(screen, elementNumber, Screen.ElementType.NONE, Rect.nullRect, byteArrayOf(), true)
        }

        val debug: String
            get() = "[Screen: $screen, element: $elementNumber]:${if (!isNullElement) (type.toString() + " with rect $rect and value \"${String(value)}\"") else ("null element")}"

        override fun toString(): String {
            return debug
        }

        /**
         * Returns null if this represents a null element [isNullElement]
         */
        @Suppress("unused")
        val elementRepresentation
            get() = if (isNullElement) null else this

        val payload: ByteArray
            get() {
                // Every field goes through toFSTPProtocol(2), unlike SetElementRequest, and the
                // value bytes follow raw, so a null element still yields seven encoded fields with
                // an empty value.
                return screen.toFSTPProtocol(2).toByteArray() +
                        elementNumber.toFSTPProtocol(2).toByteArray() +
                        type.typeInteger.toFSTPProtocol(2).toByteArray() +
                        rect.x.roundToInt().toFSTPProtocol(2).toByteArray() +
                        rect.y.roundToInt().toFSTPProtocol(2).toByteArray() +
                        rect.width.roundToInt().toFSTPProtocol(2).toByteArray() +
                        rect.height.roundToInt().toFSTPProtocol(2).toByteArray() +
                        value
            }
    }
}
