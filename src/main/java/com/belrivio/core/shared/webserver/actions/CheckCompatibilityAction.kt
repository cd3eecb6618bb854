/*
 * Reports whether a client's version suits this server's web API. It reads the client version from
 * the payload, echoes it back with a fixed apiVersion of "2.0", and gives the verdict from
 * WebActionParser.isCompatible. The factory forwards only the JSON payload. Each call returns all
 * three keys.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CheckCompatibilityAction: WebAction {
    companion object: WebAction.IWebActionFactory<CheckCompatibilityAction> {
        const val NAME: String = "CheckCompatibility"
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): CheckCompatibilityAction {
            return CheckCompatibilityAction(dataJson)
        }

        override fun name(): String {
            return NAME
        }
    }

    constructor(dataJson: JsonObject?) : super(NAME, dataJson, null)

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // A missing or null version becomes an empty string, so it still reaches isCompatible and
        // is echoed back as "".
        val clientVersion = dataJson?.get("version")?.jsonPrimitive?.contentOrNull ?: ""
        return hashMapOf("clientVersion" to JsonPrimitive(clientVersion), "apiVersion" to JsonPrimitive("2.0"), "compatible" to JsonPrimitive(WebActionParser.isCompatible(clientVersion)))
    }
}
