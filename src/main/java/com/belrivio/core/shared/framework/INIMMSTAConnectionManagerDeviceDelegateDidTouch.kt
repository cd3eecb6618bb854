/*
 * Stores a device, the x and y touch coordinates, a screen number and the touch event, and
 * forwards all five unchanged, in that order, to an event handler's didTouch.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.textprotocol.event.TouchEvent

internal class INIMMSTAConnectionManagerDeviceDelegateDidTouch(
    private val device: BELRIVIODevice,
    private val x: Double,
    private val y: Double,
    private val screen: Int,
    private val event: TouchEvent
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didTouch(device, x, y, screen, event)
    }
}
