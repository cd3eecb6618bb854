/*
 * Reports whether the request's device is connected through control flow alone. It returns null
 * when the device is present and connected, and otherwise throws WebDeviceException. The companion
 * registers the factory with WebActionParser, and the factory keeps only the device argument.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebDeviceException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class IsConnectedAction(device: BELRIVIODevice?) : WebAction(
    name = NAME,
    null,
    device
) {
    override val needsDevice: Boolean
        get() = true

    companion object : WebAction.IWebActionFactory<IsConnectedAction> {
        const val NAME: String = "IsConnected"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): IsConnectedAction {
            return IsConnectedAction(device)
        }

        override fun name(): String {
            return NAME
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // A null device fails this check in the same way as a disconnected one.
        if (device != null && device!!.isConnected) {
            return null // nothing to return - just no exception
        }

        // When device is null, the message reads "Device null is currently not connected".
        throw WebDeviceException("Device ${this.device?.address} is currently not connected")
    }
}
