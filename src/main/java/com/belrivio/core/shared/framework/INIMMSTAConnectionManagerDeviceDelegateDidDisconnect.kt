/*
 * Wraps a device and its disconnect reason as a one-argument function; invoking it with an event
 * handler forwards both values to that handler's didDisconnect callback.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException

internal class INIMMSTAConnectionManagerDeviceDelegateDidDisconnect(
    private val device: BELRIVIODevice,
    private val reason: BluetoothDisconnectedException.Reason
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didDisconnect(device = device, reason = reason)
    }
}
