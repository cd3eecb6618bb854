/*
 * Stops a running device search by cancelling the token that SearchForBelrivioDevicesAction keeps
 * in its companion. The factory ignores every argument, and the action needs no payload. It
 * returns no data, whether or not a search was running.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CancelSearchAction: WebAction {
    companion object: WebAction.IWebActionFactory<CancelSearchAction> {
        const val NAME: String = "CancelSearch"
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): CancelSearchAction {
            return CancelSearchAction()
        }

        override fun name(): String {
            return NAME
        }
    }

    constructor() : super(NAME, null, null)

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // The token is nullable, so with no search started the call does nothing instead of
        // failing.
        SearchForBelrivioDevicesAction.cancellationToken?.cancel()
        return null
    }
}
