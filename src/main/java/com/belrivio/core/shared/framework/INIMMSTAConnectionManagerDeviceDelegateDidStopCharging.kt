/*
 * Function object that stores one device and, when invoked with an event handler, calls that
 * handler's didStopCharging with it.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class INIMMSTAConnectionManagerDeviceDelegateDidStopCharging(
    private val device: BELRIVIODevice
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didStopCharging(device = device)
    }
}
