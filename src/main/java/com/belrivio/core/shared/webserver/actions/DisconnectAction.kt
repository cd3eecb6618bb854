/*
 * Closes the connection of the device given with the request, optionally first telling the device
 * to power off on that disconnect. The factory passes on only the device and the request data, and
 * needsDevice marks the action as one that requires a device.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class DisconnectAction constructor(
        device: BELRIVIODevice?,
        dataJson: JsonObject?): WebAction(NAME, dataJson, device) {
    companion object: IWebActionFactory<DisconnectAction> {
        const val NAME = "Disconnect"
        override fun name(): String {
            return NAME
        }

        override fun factory(deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                             dataJson: JsonObject?,
                             device: BELRIVIODevice?,
                             connectionManager: INIMMSTAConnectionManager?): DisconnectAction {
            return DisconnectAction(device, dataJson)
        }

        init {
            WebActionParser.registerAction(Companion)
        }
    }

    override val needsDevice: Boolean
        get() = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // Only a JSON boolean true triggers the shutdown step; a missing key, false, or a
        // non-boolean value such as "yes" yields false or null and skips it.
        val needsShutdown = dataJson?.get("shutdown")?.jsonPrimitive?.booleanOrNull
        // The flag is set and awaited before closeConnection, because it only takes effect on the
        // next close of the connection.
        if (needsShutdown == true) {
            // Turn on shutdown for next disconnect of device, this way the device actually shuts down when the next close connection is executed
            this.device!!.api.setAllowShutdownOnDisconnect(true).await()
        }
        // disconnect device
        this.device!!.closeConnection(false, BluetoothDisconnectedException.Reason.USER_INITIATED).await()
        // A disconnect returns no payload.
        return null
    }
}
