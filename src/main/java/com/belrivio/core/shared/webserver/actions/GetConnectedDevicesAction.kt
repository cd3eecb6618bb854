/*
 * Lists the devices the connection manager currently reports as connected. Each one is converted
 * with toJson, and the list is returned under a single "devices" key.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class GetConnectedDevicesAction constructor(
    private val connectionManager: INIMMSTAConnectionManager?): WebAction(NAME) {
    companion object: IWebActionFactory<GetConnectedDevicesAction> {
        const val NAME = "GetConnectedDevices"
        override fun name(): String {
            return NAME
        }

        override fun factory(deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                             dataJson: JsonObject?,
                             device: BELRIVIODevice?,
                             connectionManager: INIMMSTAConnectionManager?): GetConnectedDevicesAction {
            return GetConnectedDevicesAction(connectionManager)
        }

        init {
            WebActionParser.registerAction(Companion)
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        if (connectionManager == null) {
            throw WebInvalidStateException("ConnectionManager is null")
        }
        val map = HashMap<String, JsonElement>()
        val array = ArrayList<JsonElement>()
        // map is used only for its side effect of appending to array; the order follows
        // connectedDevices, and with no connected devices the result is an empty array rather than
        // a missing key.
        connectionManager.currentDevices.connectedDevices.map {
            array.add(it.toJson())
        }
        // For example, two connected devices give {"devices": [first, second]}.
        map["devices"] = JsonArray(array)
        return map
    }

}
