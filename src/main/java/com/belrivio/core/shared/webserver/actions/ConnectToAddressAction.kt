package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateDelegate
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

/**
 * Connect with a device at address. If no address is given an error is thrown.
 *
 * You can cancel active connection by cancellation token code.
 *
 * @property connectionManager Needed to get access to manually connect to devices.
 */
class ConnectToAddressAction(
    private val connectionManager: INIMMSTAConnectionManager?,
    dataJson: JsonObject?
) : WebAction(NAME, dataJson = dataJson) {

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val connectionManager = connectionManager
            ?: throw WebInvalidStateException("ConnectionManager is null")

        // A JSON null or missing "address" raises the format error; a non-primitive value makes
        // jsonPrimitive throw instead.
        val address = dataJson?.get("address")?.jsonPrimitive?.contentOrNull
            ?: throw WebMessageFormatException("No address given!")

        // Save cancellation token so it can be canceled later.
        val cancellationToken = CancellationToken()
        // Keyed by address, so a second connect to the same address replaces the earlier token and
        // cancel then reaches only the newest one. The entry is not removed when the connect
        // finishes.
        cancellationTokenMap[address] = cancellationToken

        // Only an integer value is used; absent or non-integer input passes no timeout.
        val scanTimeout = dataJson?.get("scanTimeout")?.jsonPrimitive?.intOrNull
        // Klock TimeSpan takes milliseconds, e.g. scanTimeout 5000 gives a 5 second scan.
        val timeSpan = if (scanTimeout != null) TimeSpan(scanTimeout.toDouble()) else null

        val connectedDevice = connectionManager.connectAsync(
            BluetoothDeviceMacAddress(address),
            cancellationToken,
            {
                // Callback for connectAsync that reports the address to BELRIVIOWebServer.
                BELRIVIOWebServer.deviceFoundForConnectAddress(
                    BluetoothDeviceMacAddress(address)
                )
            },
            timeSpan
        ).await()

        // Reuses GetDeviceInfoAction so the response has the same fields as a device info request.
        val msgAction = GetDeviceInfoAction(connectedDevice)
        return msgAction.performInternalAction()
    }

    /**
     * WebActionFactory for [ConnectToAddressAction].
     */
    companion object : IWebActionFactory<ConnectToAddressAction> {
        init {
            WebActionParser.registerAction(this)
        }

        /**
         * Action name.
         */
        const val NAME = "ConnectToAddress"

        /**
         * Shared by every instance of this action, since it lives in the companion.
         */
        private val cancellationTokenMap = HashMap<String, CancellationToken>()

        /**
         * Creates a webAction from json string.
         */
        override fun factory(
            deviceListUpdateDelegate: DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): ConnectToAddressAction {
            return ConnectToAddressAction(connectionManager, dataJson)
        }

        /**
         * Cancel active connection with given address.
         *
         * @param address Address used when connecting.
         */
        fun cancel(address: String) {
            // An unknown address is a no-op.
            cancellationTokenMap[address]?.cancel()
            cancellationTokenMap.remove(address)
        }

        /**
         * Cancels all active connect operations.
         */
        @Suppress("unused")
        fun cancelAll() {
            for ((_, cancellationToken) in cancellationTokenMap) {
                cancellationToken.cancel()
            }

            // Cleared only after every token was cancelled, so no pending connect keeps its token.
            cancellationTokenMap.clear()
        }

        /**
         * Get name of web action.
         *
         * @return WebAction name.
         */
        override fun name(): String {
            return NAME
        }
    }
}
