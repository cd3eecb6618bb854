/*
 * Function object that stores one device and, when invoked with an event handler, calls that
 * handler's didStartCharging with it.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class INIMMSTAConnectionManagerDeviceDelegateDidStartCharging(
    private val device: BELRIVIODevice
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didStartCharging(device = device)
    }
}
