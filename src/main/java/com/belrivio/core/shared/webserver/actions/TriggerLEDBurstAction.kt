/*
 * Turns a web request into an LED burst on a connected device. The companion factory builds the
 * action from the request's JSON and device. performInternalAction then reads six integer fields,
 * fills defaults for missing ones and forwards them to the device API, suspending until the call
 * finishes. The companion registers itself with WebActionParser when it is initialized.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class TriggerLEDBurstAction(
    dataJson: JsonObject?,
    device: BELRIVIODevice?
) : WebAction(
    TriggerLEDBurstAction.NAME, dataJson, device
) {
    override val needsDevice: Boolean
        get() = true

    /**
     * Absent or non-integer fields fall back to defaults, so an empty body gives repeat 1,
     * duration 10, pulseDuration 10 and color 0,0,0. A field holding an object or array makes
     * jsonPrimitive throw.
     */
    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val dataJson = dataJson
        val repeat = dataJson?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
        val duration = dataJson?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
        val pulseDuration = dataJson?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
        val red = dataJson?.get("red")?.jsonPrimitive?.intOrNull ?: 0
        val green = dataJson?.get("green")?.jsonPrimitive?.intOrNull ?: 0
        val blue = dataJson?.get("blue")?.jsonPrimitive?.intOrNull ?: 0
        // If the device or its api is null the call is skipped, and null is returned either way,
        // meaning no result data.
        device?.api?.triggerLEDBurst(repeat, duration, pulseDuration, red, green, blue)?.await()
        return null
    }

    companion object: WebAction.IWebActionFactory<TriggerLEDBurstAction> {
        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): TriggerLEDBurstAction {
            return TriggerLEDBurstAction(dataJson, device)
        }

        override fun name(): String {
            return TriggerLEDBurstAction.NAME
        }

        const val NAME = "TriggerLEDBurst"

        init {
            WebActionParser.registerAction(this)
        }
    }
}
