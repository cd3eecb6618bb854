/*
 * Captures a device and an event it received, and each time it is invoked with an event handler,
 * passes both to that handler's didReceiveEvent method.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.textprotocol.event.Event

internal class INIMMSTAConnectionManagerDeviceDelegateDidReceiveEvent(
    private val device: BELRIVIODevice,
    private val event: Event
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didReceiveEvent(device = device, event = event)
    }
}
