/*
 * Turns a web request into a vibration burst on a connected device. The factory wraps the request
 * JSON and device, and performInternalAction reads four integer fields with defaults and awaits
 * the device API call. The companion registers itself with WebActionParser when it is initialized.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class TriggerVibratorBurstAction(
    dataJson: JsonObject?,
    device: BELRIVIODevice?
) : WebAction(
    TriggerVibratorBurstAction.NAME, dataJson, device
) {
    override val needsDevice: Boolean
        get() = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val dataJson: JsonObject? = dataJson
        // Missing or non-integer fields use defaults, so an empty body means one repetition,
        // duration and pulseDuration of 10, and intensity 0. A field holding an object or array
        // makes jsonPrimitive throw.
        val repeat = dataJson?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
        val duration = dataJson?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
        val pulseDuration = dataJson?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
        val intensity = dataJson?.get("intensity")?.jsonPrimitive?.intOrNull ?: 0
        // Skipped when the device or its api is null, and no result data is returned in either
        // case.
        device?.api?.triggerVibratorBurst(repeat, duration, pulseDuration, intensity)?.await()
        return null
    }

    companion object : WebAction.IWebActionFactory<TriggerVibratorBurstAction> {
        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): TriggerVibratorBurstAction {
            return TriggerVibratorBurstAction(dataJson, device)
        }

        override fun name(): String {
            return TriggerVibratorBurstAction.NAME
        }

        const val NAME = "TriggerVibratorBurst"

        init {
            WebActionParser.registerAction(this)
        }
    }
}
