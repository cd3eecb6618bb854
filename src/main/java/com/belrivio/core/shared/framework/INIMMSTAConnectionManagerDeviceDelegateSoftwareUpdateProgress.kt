/*
 * Captures a device and a software update progress value, and each invocation with an event
 * handler forwards that same pair to the handler's softwareUpdateProgress method.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress

internal class INIMMSTAConnectionManagerDeviceDelegateSoftwareUpdateProgress(
    private val device: BELRIVIODevice,
    private val progress: SoftwareUpdateProgress
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        handler.softwareUpdateProgress(device = device, progress = progress)
    }
}
