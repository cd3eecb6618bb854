/*
 * Handles a web request that connects to a device by a connection code. The companion builds
 * instances for WebActionParser and keeps one shared map of cancellation tokens, keyed by the code
 * string. performInternalAction reads the code from the request and registers a token for it. It
 * then waits for the connection manager to connect and answers with the connected device's info.
 * cancel and cancelAll work on that map from outside a running action, so a caller must pass
 * exactly the code string from the request, prefix included.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.webserver.BELRIVIOWebServer
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import com.belrivio.core.shared.webserver.exception.WebMessageFormatException
import com.soywiz.klock.TimeSpan
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ConnectToConnectionCodeAction constructor(
        private val connectionManager: INIMMSTAConnectionManager?,
        dataJson: JsonObject?): WebAction(NAME, dataJson) {
    companion object: IWebActionFactory<ConnectToConnectionCodeAction> {
        const val NAME = "ConnectToConnectionCode"
        /**
         * Keyed by the raw connectionCode from the request, not the prefix-stripped value; a
         * second request with the same code replaces the earlier token in the map.
         */
        private val cancellationTokenMap: HashMap<String, CancellationToken> = HashMap()
        override fun name(): String {
            return NAME
        }

        override fun factory(deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                             dataJson: JsonObject?,
                             device: BELRIVIODevice?,
                             connectionManager: INIMMSTAConnectionManager?): ConnectToConnectionCodeAction {
            return ConnectToConnectionCodeAction(connectionManager, dataJson)
        }

        init {
            // Runs once, when the companion is first initialized, handing it to
            // WebActionParser.registerAction.
            WebActionParser.registerAction(Companion)
        }

        fun cancel(connectCode: String) {
            // The token is cancelled before its entry is removed; an unknown code finds nothing
            // and only the remove runs.
            cancellationTokenMap[connectCode]?.cancel()
            cancellationTokenMap.remove(connectCode)
        }

        fun cancelAll() {
            for ((_, value) in cancellationTokenMap) {
                value.cancel()
            }

            cancellationTokenMap.clear()
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        if (connectionManager == null) {
            throw WebInvalidStateException("ConnectionManager is null")
        }
        // Connect with ConnectCode
        val connectCode = dataJson?.get("connectionCode")?.jsonPrimitive?.contentOrNull
                ?: throw WebMessageFormatException("No or invalid ConnectionCode given")
        // removePrefix leaves the string unchanged when the prefix is absent, so a bare code is
        // accepted as well.
        val hs50ConnectionCode = HS50ConnectionCode(connectCode.removePrefix("XXConnectHSD50XX:"))
        val cancellationToken = CancellationToken()
        cancellationTokenMap[connectCode] = cancellationToken
        // A missing key, JSON null or a non-integer value such as "abc" or 2.5 all give null here.
        val scanTimeout = dataJson?.get("scanTimeout")?.jsonPrimitive?.intOrNull
        // The timeout is read as milliseconds by klock's TimeSpan, e.g. 5000 becomes five seconds;
        // when it is null, no timeout value is passed to connectAsync.
        val device = connectionManager.connectAsync(hs50ConnectionCode, cancellationToken,
                deviceFound = { BELRIVIOWebServer.deviceFoundForConnectCode(hs50ConnectionCode) },
                scanTimeout = scanTimeout?.let{ TimeSpan(it.toDouble()) }).await()
        // Reuses GetDeviceInfoAction on the new device, so the reply has the same shape as a
        // device info request.
        val deviceInfoAction = GetDeviceInfoAction(device)
        return deviceInfoAction.performInternalAction()
    }
}
