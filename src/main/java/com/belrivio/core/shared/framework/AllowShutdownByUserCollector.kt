package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.textprotocol.event.RequestShutdown

import kotlin.jvm.internal.Ref

internal class AllowShutdownByUserCollector(
    private val allowShutdown: Ref.BooleanRef,
    private val device: BELRIVIODevice,
    private val event: RequestShutdown
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Combines the handler's answer whether the user may shut down the device into [allowShutdown].
     *
     * @param handler The event handler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        // allowShutdown must start true. Because && short-circuits, once a handler answers false, later
        // handlers are not asked.
        allowShutdown.element = allowShutdown.element && handler.allowShutdownByUser(device, event)
    }
}
