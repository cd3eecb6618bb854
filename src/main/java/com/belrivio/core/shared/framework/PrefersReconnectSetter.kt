package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice

import kotlin.Unit

internal class PrefersReconnectSetter(
    private val device: BELRIVIODevice
) : (Unit) -> Unit {
    /**
     * Marks the device as preferring reconnects.
     *
     * @param it The unit.
     */
    override fun invoke(it: Unit) {
        // The Unit argument is ignored; every call sets the flag to true.
        device.prefersReconnect = true
    }
}
