package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler

/**
 * Captures the device and level once, so one instance can be invoked for each handler.
 */
internal class BatteryLevelNotifier(
    private val device: BELRIVIODevice,
    private val newBatteryLevel: Int
) : (BELRIVIOEventHandler) -> Unit {
    /**
     * Notifies the event handler about the new battery level of the device.
     *
     * @param handler The event handler.
     */
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.batteryLevelChanged(device, newBatteryLevel)
    }
}
