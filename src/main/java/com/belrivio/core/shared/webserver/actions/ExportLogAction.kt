/*
 * Exports the log through the platform log interface, passing the connection manager along. Like
 * the other manager-based actions, it throws WebInvalidStateException when no manager is present
 * and otherwise returns no payload.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ExportLogAction constructor(
    private val connectionManager: INIMMSTAConnectionManager?
) : WebAction(NAME) {
    companion object: IWebActionFactory<ExportLogAction> {
        const val NAME = "ExportLog"

        override fun name(): String {
            return NAME
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): ExportLogAction {
            // The data and device from the request are dropped; only the manager is kept.
            return ExportLogAction(connectionManager)
        }

        init {
            WebActionParser.registerAction(Companion)
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        if (connectionManager == null) {
            throw WebInvalidStateException("ConnectionManager is null")
        }
        // The result of this call is neither awaited nor used, and the action returns right after
        // it.
        Platform.logInterface.exportLogToFile(connectionManager)
        return null
    }

}
