package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Starts a search for devices. Found and removed devices reach the delegate (the web server), which
 * sends them as DeviceFound / DeviceRemoved events. The search runs until CancelSearch.
 */
class SearchForBelrivioDevicesAction(
    private val connectionManager: INIMMSTAConnectionManager?,
    private val deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate
) : WebAction(NAME) {
    companion object : IWebActionFactory<SearchForBelrivioDevicesAction> {
        const val NAME = "SearchForBelrivioDevices"

        /**
         * Token of the running search, cancelled by CancelSearch.
         */
        var cancellationToken: CancellationToken? = null

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SearchForBelrivioDevicesAction {
            return SearchForBelrivioDevicesAction(connectionManager, deviceListUpdateDelegate)
        }

        override fun name(): String {
            return NAME
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val connectionManager = connectionManager
            ?: throw WebInvalidStateException("ConnectionManager is null")

        // A new search replaces the running one, so only one search is active at a time.
        cancellationToken?.cancel()
        val token = CancellationToken()
        cancellationToken = token
        // Not awaited: the search only ends when it is cancelled.
        connectionManager.searchForBELRIVIODevices(deviceListUpdateDelegate, token)
        return null
    }
}
