/*
 * Cancels one pending connection attempt, chosen by an address, a connection code or both, taken
 * from the JSON payload. Each key that is present and has primitive content triggers the matching
 * cancel on ConnectToAddressAction or ConnectToConnectionCodeAction. If both keys are given, both
 * attempts are cancelled. If neither is given, nothing happens. It returns no data.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CancelConnectAction: WebAction {
    companion object: WebAction.IWebActionFactory<CancelConnectAction> {
        const val NAME: String = "CancelConnect"
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): CancelConnectAction {
            return CancelConnectAction(dataJson)
        }

        override fun name(): String {
            return NAME
        }
    }

    constructor(dataJson: JsonObject?) : super(NAME, dataJson, null)

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // contentOrNull gives null for a JSON null, so {"address": null} skips the address cancel.
        val address = dataJson?.get("address")?.jsonPrimitive?.contentOrNull
        val connectionCode = dataJson?.get("connectionCode")?.jsonPrimitive?.contentOrNull
        address?.let {
            ConnectToAddressAction.cancel(it)
        }
        connectionCode?.let {
            ConnectToConnectionCodeAction.cancel(it)
        }
        return null
    }
}
