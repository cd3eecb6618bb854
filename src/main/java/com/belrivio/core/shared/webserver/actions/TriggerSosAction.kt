/*
 * Fires the device's SOS signal from a web request. It takes no parameters, so the factory drops
 * the JSON and passes only the device. The companion registers itself with WebActionParser on
 * initialization.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class TriggerSosAction(device: BELRIVIODevice?) : WebAction(
    TriggerSosAction.NAME, null, device
) {
    override val needsDevice: Boolean
        get() = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // Suspends until the SOS command completes. A null device or api skips it silently, and
        // null is returned either way.
        device?.api?.triggerSOS()?.await()
        return null
    }

    companion object: WebAction.IWebActionFactory<TriggerSosAction> {
        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): TriggerSosAction {
            return TriggerSosAction(device)
        }

        override fun name(): String {
            return TriggerSosAction.NAME
        }

        const val NAME = "TriggerSos"

        init {
            WebActionParser.registerAction(this)
        }
    }
}
