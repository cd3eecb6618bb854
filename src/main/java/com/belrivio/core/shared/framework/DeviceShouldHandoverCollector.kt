package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

import kotlin.jvm.internal.Ref

internal class DeviceShouldHandoverCollector(
    private val shouldHandover: Ref.BooleanRef,
    private val device: BELRIVIODevice
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Combines the handler's answer whether the device should hand over into [shouldHandover].
     *
     * @param handler The device handler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        // The handler is asked before &&, so every handler is consulted even after a false; the
        // result is true only if all agree.
        shouldHandover.element = handler.deviceShouldHandover(device) && shouldHandover.element
    }
}
