package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.settings.HS50Settings
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebMessageFormatException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sets the decoder board settings of the device. The data has the format of hs50_settings.json:
 * {"decoderboardSettings": {"<hex parameter>": "<hex value>", ...}} or the flat inner map.
 * The device sends them at once if it is connected, otherwise on connect.
 */
class SetDecoderBoardSettingsAction(dataJson: JsonObject?, device: BELRIVIODevice?) :
    WebAction(NAME, dataJson, device) {

    override val needsDevice = true

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val dataJson = dataJson ?: throw WebMessageFormatException("No decoder board settings given")
        device!!.hs50Settings = HS50Settings(dataJson.toString())
        return null
    }

    companion object : WebAction.IWebActionFactory<SetDecoderBoardSettingsAction> {
        const val NAME = "SetDecoderBoardSettings"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SetDecoderBoardSettingsAction {
            return SetDecoderBoardSettingsAction(dataJson, device)
        }

        override fun name() = NAME
    }
}
