/*
 * Handles the web action that sets a device's LED color: it reads red, green and blue from the
 * request JSON, hands them to the device API and awaits that call before returning no result data.
 * The companion object registers the action with WebActionParser and builds instances.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class SetLEDColorAction(dataJson: JsonObject?, device: BELRIVIODevice?):
    WebAction(NAME, dataJson, device) {

    override val needsDevice = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {

        // A missing or non-integer channel becomes 0, and no range check is made, so {"red":255}
        // sends (255, 0, 0).
        val red = dataJson?.get("red")?.jsonPrimitive?.intOrNull ?: 0
        val green = dataJson?.get("green")?.jsonPrimitive?.intOrNull ?: 0
        val blue = dataJson?.get("blue")?.jsonPrimitive?.intOrNull ?: 0

        // With no device or no api the call is skipped, and the action still returns normally.
        device?.api?.setLEDColor(red, green, blue)?.await()

        return null
    }


    companion object : WebAction.IWebActionFactory<SetLEDColorAction> {

        const val NAME = "SetLEDColor"

        /**
         * Runs once, when the companion object is first initialized.
         */
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SetLEDColorAction {
            return SetLEDColorAction(dataJson, device)
        }

        override fun name() = NAME
    }
}
