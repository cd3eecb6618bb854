/*
 * Function object that stores one device and, when invoked with an event handler, calls that
 * handler's didStartConnecting with it.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class INIMMSTAConnectionManagerDeviceDelegateDidStartConnecting(
    private val device: BELRIVIODevice
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didStartConnecting(device = device)
    }
}
