/*
 * Asks the connection manager to show its connect activity. The request's data and device are
 * ignored, so the action needs only a connection manager and answers with no payload.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class DisplayConnectActivityAction constructor(
        private val connectionManager: INIMMSTAConnectionManager?): WebAction(NAME) {
    companion object: IWebActionFactory<DisplayConnectActivityAction> {
        const val NAME = "DisplayConnectActivity"
        override fun name(): String {
            return NAME
        }

        override fun factory(deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                             dataJson: JsonObject?,
                             device: BELRIVIODevice?,
                             connectionManager: INIMMSTAConnectionManager?): DisplayConnectActivityAction {
            // Only the connection manager is kept; the data and device handed to the factory are
            // dropped.
            return DisplayConnectActivityAction(connectionManager)
        }

        init {
            WebActionParser.registerAction(Companion)
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // A missing manager is reported as an invalid state, not a format error, since the request
        // carries nothing else to check.
        if (connectionManager == null) {
            throw WebInvalidStateException("ConnectionManager is null")
        }
        // Display connect activity
        connectionManager.displayConnectionActivity(true).await()
        return null
    }
}
