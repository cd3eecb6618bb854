package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

/**
 * Holds only the device, so every handler receives the same instance; no answer is collected.
 */
internal class ConnectAndInitNotifier(
    private val device: BELRIVIODevice
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Notifies the handler that the device was connected and initialized.
     *
     * @param handler EventHandler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.didConnectAndInit(device)
    }
}
