/*
 * Wraps a device, an optional sender button and a click event as a function of an event handler;
 * each call forwards all three to that handler.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent

internal class ButtonClickNotifier(
    private val device: BELRIVIODevice,
    private val sender: Button?,
    private val event: ButtonClickEvent
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Handle when button is clicked.
     *
     * @param handler EventHandler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        // sender is nullable and is passed on unchecked.
        handler.didClickButton(device, sender, event)
    }
}
