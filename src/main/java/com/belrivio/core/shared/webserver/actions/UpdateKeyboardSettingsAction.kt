/*
 * Applies keyboard timing settings from a web request to the process-wide fields of KeyboardApi.
 * The action is built without a device, and the companion registers itself with WebActionParser on
 * initialization.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.util.KeyboardApi
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class UpdateKeyboardSettingsAction(dataJson: JsonObject?) : WebAction(
    UpdateKeyboardSettingsAction.NAME, dataJson, null
) {
    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val dataJson = dataJson
        // All three delays are overwritten on every call. A key that is missing or not an integer
        // sets its delay to 0 rather than keeping the earlier value, and a non-primitive value
        // makes jsonPrimitive throw before the later fields are set. For example, a body holding
        // only keyInsertDelay 5 leaves the delays at 5, 0 and 0.
        KeyboardApi.key_insert_delay = dataJson?.get("keyInsertDelay")?.jsonPrimitive?.intOrNull ?: 0
        KeyboardApi.barcode_insert_delay = dataJson?.get("barcodeInsertDelay")?.jsonPrimitive?.intOrNull ?: 0
        KeyboardApi.key_up_delay = dataJson?.get("keyUpDelay")?.jsonPrimitive?.intOrNull ?: 0
        return null
    }

    companion object: WebAction.IWebActionFactory<UpdateKeyboardSettingsAction> {
        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): UpdateKeyboardSettingsAction {
            return UpdateKeyboardSettingsAction(dataJson)
        }

        override fun name(): String {
            return UpdateKeyboardSettingsAction.NAME
        }

        const val NAME = "UpdateKeyboardSettings"

        init {
            WebActionParser.registerAction(this)
        }
    }
}
