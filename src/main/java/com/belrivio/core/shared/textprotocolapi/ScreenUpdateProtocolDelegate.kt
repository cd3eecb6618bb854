/*
 * Adapts a TextProtocolAPI to the layout-update delegate interface. Layout code calls these
 * methods, and each one that changes the display builds a protocol request and awaits the device's
 * response through api.textProtocol. The device, errors and the supported fonts are passed
 * straight through to the api. Events are logged and forwarded only when propagation has not been
 * stopped.
 */
package com.belrivio.core.shared.textprotocolapi

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.manager.ILayoutUpdateDelegate
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.AckRequest
import com.belrivio.core.shared.textprotocol.request.SetElementRequest
import com.belrivio.core.shared.textprotocol.request.SetMultipleElementsRequest

internal class ScreenUpdateProtocolDelegate(private val api: TextProtocolAPI) : ILayoutUpdateDelegate {
    override val device: BELRIVIODevice
        get() = api.device

    override fun onError(throwable: Throwable) {
        api.onError(throwable)
    }

    override fun onEvent(event: Event) {
        Log.d(TextProtocolAPI.TAG, event.eventName)
        // An event whose shouldStopPropagation is set is still logged, but the api never sees it.
        if (!event.shouldStopPropagation) {
            api.onEvent(event)
        }
    }

    override fun setScreenActive(screenNumber: Int, highPriority: Boolean, cancellationToken: CancellationToken?): Task<Unit> = Task {
        // Only screens 0 to 4 inclusive are accepted. For example, 5 or -1 throws before any
        // request is built or sent.
        if (screenNumber > 4 || screenNumber < 0) throw TextProtocolException("Screen is only allowed between 0 and 4.")

        // The acknowledged request uses REFRESH_TIMEOUT instead of the request's own default. The
        // caller's token is attached to the request, not to the Task.
        val packet = AckRequest(
            "SetScreenActiveAndRefresh", EncodedMessage(screenNumber.toFSTPProtocol(1)), cancellationToken
        ).also { it.timeout = TextProtocolAPI.REFRESH_TIMEOUT }

        api.textProtocol.getResponseToRequest(packet, highPriority).await()
    }

    override fun setElement(
        screen: Int,
        elementNumber: Int,
        type: Screen.ElementType,
        rect: Rect,
        value: ByteArray,
        highPriority: Boolean,
        cancellationToken: CancellationToken?
    ): Task<Unit> = Task(cancellationToken) {

        // The Task is created with the caller's token, so this.cancellationToken here is that
        // task's token and is shared with the request.
        val packet = SetElementRequest(screen, elementNumber, type, rect, value, this.cancellationToken)
        api.textProtocol.getResponseToRequest(packet, highPriority).await()
    }

    override fun setMultipleElements(request: SetMultipleElementsRequest): Task<Unit> = Task {
        // No priority argument is passed, so the request goes out with getResponseToRequest's
        // default priority.
        api.textProtocol.getResponseToRequest(request).await()
    }

    override fun clearScreen(screen: Int, highPriority: Boolean, cancellationToken: CancellationToken?): Task<Unit> = Task {

        // This is built like the screen-activation request, with the same refresh timeout, but the
        // screen number is sent without a range check.
        val packet = AckRequest("ClearScreen", EncodedMessage(screen.toFSTPProtocol(1)), cancellationToken)
            .also { it.timeout = TextProtocolAPI.REFRESH_TIMEOUT }

        api.textProtocol.getResponseToRequest(packet, highPriority).await()
    }

    override fun supportedFonts(): Task<Map<String, Font>> {
        return api.supportedFonts()
    }
}
