package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

import kotlin.jvm.internal.Ref

internal class DeviceWillShutdownCollector(
    private val willShutdown: Ref.BooleanRef,
    private val device: BELRIVIODevice,
    private val shutdownDueToCharging: Boolean
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Notifies the handler that the device will shut down and combines its answer into [willShutdown].
     *
     * @param handler The device handler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        // The handler is called before &&, so every handler is notified of the shutdown even after
        // an earlier one returned false.
        willShutdown.element = handler.deviceWillShutdown(device, shutdownDueToCharging) && willShutdown.element
    }
}
