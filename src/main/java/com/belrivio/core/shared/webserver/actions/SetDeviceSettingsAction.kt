package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.textprotocol.request.ChangeTriggerModeRequest
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.ruleExecutor.BarcodeRules
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sets the device preferences, with the keys and values of device.toJson(): prefersReconnect,
 * preferredTriggerMode, preferredPickingMode, prefersShutdownOnCharge and rules. Keys left out
 * keep their value; "rules": null removes the barcode rules.
 */
class SetDeviceSettingsAction(dataJson: JsonObject?, device: BELRIVIODevice?) :
    WebAction(NAME, dataJson, device) {

    override val needsDevice = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val device = device!!
        dataJson?.get("prefersReconnect")?.jsonPrimitive?.booleanOrNull?.let { device.prefersReconnect = it }
        // Mode names match case-insensitively; an unknown name throws.
        dataJson?.get("preferredTriggerMode")?.jsonPrimitive?.contentOrNull?.let {
            device.preferredTriggerMode = ChangeTriggerModeRequest.ScanTriggerMode.findValueIgnoringCase(it)
        }
        dataJson?.get("preferredPickingMode")?.jsonPrimitive?.contentOrNull?.let {
            device.preferredPickingMode = ChangeTriggerModeRequest.ScanPickingMode.findValueIgnoringCase(it)
        }
        dataJson?.get("prefersShutdownOnCharge")?.jsonPrimitive?.booleanOrNull?.let { device.prefersShutdownOnCharge = it }
        dataJson?.get("rules")?.let {
            device.barcodeRules = if (it is JsonNull) null else BarcodeRules.fromString(it.toString())
        }
        return null
    }

    companion object : WebAction.IWebActionFactory<SetDeviceSettingsAction> {
        const val NAME = "SetDeviceSettings"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SetDeviceSettingsAction {
            return SetDeviceSettingsAction(dataJson, device)
        }

        override fun name() = NAME
    }
}
