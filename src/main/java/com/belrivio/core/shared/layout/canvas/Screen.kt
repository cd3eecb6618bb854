package com.belrivio.core.shared.layout.canvas

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.layout.manager.ILayoutUpdateDelegate
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.request.SetMultipleElementsRequest
import com.belrivio.core.shared.util.Version

/**
 * The element buffer of one device screen. Canvases draw into it; drawn and cleared elements are
 * kept as pending until [sendPendingElements] sends them through [api]. Elements the device
 * already shows are remembered, so an unchanged redraw sends nothing.
 */
class Screen(val screenNumber: Int, var api: ILayoutUpdateDelegate?) {

    /** Element types of SetElement / SetMultipleElements. */
    enum class ElementType(val typeInteger: Int) {
        NONE(0),
        TEXT(1),
        RECT(2),
        ICON(3),
        BATTERY(4),
        LEGACY_TEXT(5),
        LEGACY_BIG_TEXT(6),
        LEGACY_RECT(7)
    }

    companion object {
        /** Devices below this protocol version take only single SetElement requests with legacy elements. */
        val MULTI_UPDATE_VERSION = Version("0.10")
    }

    private val lock = Any()
    private val usedElementNumbers = HashSet<Int>()
    private val pending = HashMap<Int, SetMultipleElementsRequest.Element>()
    private val sent = HashMap<Int, SetMultipleElementsRequest.Element>()
    // What the device shows is unknown at first, so the first send clears the screen.
    private var needsClearScreen = true

    fun isLegacy(): Boolean =
        api?.device?.deviceVersions?.protocolVersion?.let { it < MULTI_UPDATE_VERSION } == true

    val hasPendingElements: Boolean
        get() = synchronized(lock) { pending.isNotEmpty() || needsClearScreen }

    /**
     * Gives the element the lowest free element number and queues it. [index] is the element's
     * position on its canvas.
     */
    internal fun drawElement(type: ElementType, rect: Rect, value: ByteArray, index: Int, canvas: ICanvas): SetMultipleElementsRequest.Element =
        synchronized(lock) {
            var number = 0
            while (number in usedElementNumbers) number++
            usedElementNumbers.add(number)
            val element = SetMultipleElementsRequest.Element(
                screenNumber, number, type, rect, value,
                canvasZIndex = canvas.zIndex ?: 0, canvas = NimWeakReference(canvas)
            )
            val shown = sent[number]
            if (shown != null && shown.type == type && shown.rect == rect && shown.value.contentEquals(value)) {
                pending.remove(number)
            } else {
                pending[number] = element
            }
            element
        }

    /** Frees the element's number and queues its removal from the device (if it was sent). */
    internal fun clearElement(element: SetMultipleElementsRequest.Element) {
        synchronized(lock) {
            if (!usedElementNumbers.remove(element.elementNumber)) return
            if (sent.containsKey(element.elementNumber)) {
                pending[element.elementNumber] = SetMultipleElementsRequest.Element.nullElement(screenNumber, element.elementNumber)
            } else {
                pending.remove(element.elementNumber)
            }
        }
    }

    /** Forgets all elements; the device screen is cleared with the next send. */
    fun clear() {
        synchronized(lock) {
            usedElementNumbers.clear()
            pending.clear()
            sent.clear()
            needsClearScreen = true
        }
    }

    /** Forgets what the device shows (its state is unknown); the next send clears the screen first. */
    fun clearSentCache() {
        synchronized(lock) {
            for ((number, element) in sent) if (number !in pending) pending[number] = element
            sent.clear()
            pending.values.removeAll { it.isNullElement }
            needsClearScreen = true
        }
    }

    /**
     * Sends the pending elements, packed into SetMultipleElements requests, or one SetElement per
     * element on legacy devices. Without [api] the pending updates are dropped.
     */
    suspend fun sendPendingElements(cancellationToken: CancellationToken? = null) {
        val api = this.api
        val (clearScreen, elements) = synchronized(lock) {
            Pair(needsClearScreen, pending.values.sortedBy { it.elementNumber })
        }
        if (api == null) {
            synchronized(lock) {
                needsClearScreen = false
                elements.forEach { if (pending[it.elementNumber] === it) pending.remove(it.elementNumber) }
            }
            return
        }
        if (clearScreen) {
            api.clearScreen(screenNumber, cancellationToken = cancellationToken).await()
            synchronized(lock) { needsClearScreen = false }
        }
        suspend fun sendSingle(element: SetMultipleElementsRequest.Element) {
            api.setElement(element.screen, element.elementNumber, element.type, element.rect, element.value, cancellationToken = cancellationToken).await()
            didSend(listOf(element))
        }
        if (isLegacy()) {
            elements.forEach { sendSingle(it) }
            return
        }
        var request = SetMultipleElementsRequest(cancellationToken)
        val inRequest = mutableListOf<SetMultipleElementsRequest.Element>()
        suspend fun flush() {
            if (inRequest.isEmpty()) return
            api.setMultipleElements(request).await()
            didSend(inRequest.toList())
            inRequest.clear()
            request = SetMultipleElementsRequest(cancellationToken)
        }
        for (element in elements) {
            if (!request.addElement(element)) {
                flush()
                // an element too big for a multiple request is sent on its own
                if (!request.addElement(element)) {
                    sendSingle(element)
                    continue
                }
            }
            inRequest.add(element)
        }
        flush()
    }

    /** Marks the elements as shown; those replaced while sending stay pending. */
    private fun didSend(elements: List<SetMultipleElementsRequest.Element>) {
        synchronized(lock) {
            for (element in elements) {
                if (element.isNullElement) sent.remove(element.elementNumber) else sent[element.elementNumber] = element
                if (pending[element.elementNumber] === element) pending.remove(element.elementNumber)
            }
        }
    }
}
