/*
 * Stops every pending connection attempt, both the attempts by address and the attempts by
 * connection code, through those actions' shared cancelAll functions. The factory ignores all of
 * its arguments, and the action takes no payload. It returns no data.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CancelAllConnectAction: WebAction {
    companion object: WebAction.IWebActionFactory<CancelAllConnectAction> {
        const val NAME: String = "CancelAllConnect"
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): CancelAllConnectAction {
            return CancelAllConnectAction()
        }

        override fun name(): String {
            return NAME
        }
    }

    constructor() : super(NAME, null, null)

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // Attempts by address are cancelled before attempts by connection code. Each call stands
        // on its own, so neither depends on the other having pending work.
        ConnectToAddressAction.cancelAll()
        ConnectToConnectionCodeAction.cancelAll()
        return null
    }
}
