/*
 * Parses a settings JSON string, entirely in the constructor, into a list of decoder-board
 * commands and an app-configurability flag. Each key of "decoderboardSettings" is treated as a hex
 * parameter identifier. It is matched first against the boolean parameters and then against the
 * range parameters, giving one command per matched key. Keys that match neither are logged and
 * skipped.
 */
package com.belrivio.core.shared.settings

import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand.DecoderBoardBooleanParameter
import com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand.DecoderBoardRangeParameter
import com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand.DecoderBoardSSICommand
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HS50Settings(val jsonString: String) {

    val decoderBoardSSICommands = mutableListOf<DecoderBoardSSICommand>()
    /**
     * Stays true unless appSettings.settings.configurableFromApp.defaultValue is present as a
     * boolean false.
     */
    var isConfigurableFromApp = true
        private set

    init {
        val jsonObject = Json.parseToJsonElement(jsonString).jsonObject
        // When "decoderboardSettings" is absent, the root object's own keys are read as hex
        // parameters instead.
        val decoderboardSettings: JsonObject = jsonObject["decoderboardSettings"]?.jsonObject ?: jsonObject

        for (hexValue in decoderboardSettings.keys) {
            // A non-primitive value makes jsonPrimitive throw, and a missing value fails
            // checkNotNull.
            val value = checkNotNull(decoderboardSettings[hexValue]?.jsonPrimitive?.content)

            Log.d("hs50_settings", "$hexValue : $value")

            val decoderBoardBooleanParameter = DecoderBoardBooleanParameter.fromHex(hexValue)
            if (decoderBoardBooleanParameter != null) {
                // Only the exact string "00" disables the parameter; any other value, such as "01"
                // or "FF", enables it.
                decoderBoardSSICommands.add(
                    if (value == "00") DecoderBoardSSICommand.Factory.generateDisableBooleanParameterRequest(
                        decoderBoardBooleanParameter)
                    else DecoderBoardSSICommand.Factory.generateEnableBooleanParameterRequest(
                        decoderBoardBooleanParameter)
                )
            } else {
                val decoderBoardRangeParameter = DecoderBoardRangeParameter.fromHex(hexValue)
                if (decoderBoardRangeParameter != null) {
                    // The value is parsed as base 16, so "1E" gives 30; a non-hex string throws
                    // NumberFormatException.
                    decoderBoardSSICommands.add(
                        DecoderBoardSSICommand.Factory.generateSetRangeParameterRequest(
                            decoderBoardRangeParameter, value.toInt(16)
                        )
                    )
                } else {
                    Log.w(
                        "hs50_settings",
                        "Hex value $hexValue does not match any decoderboard-command-parameter."
                    )
                }
            }
        }

        val appSettings: JsonObject? = jsonObject["appSettings"]?.jsonObject

        if (appSettings != null) {
            isConfigurableFromApp = getAppSettingsValueOrDefault(
                appSettings,
                "configurableFromApp",
                true
            )
        } else {
            Log.w("hs50_settings", "App settings are not present in hs50-settings.json.")
        }
    }

    private fun getAppSettingsValueOrDefault(
        appSettings: JsonObject,
        attributeName: String,
        defaultValue: Boolean
    ): Boolean {
        // If any level of the path is missing or the value is not a boolean, the result is
        // defaultValue.
        return appSettings["settings"]?.jsonObject?.get(attributeName)?.jsonObject?.get("defaultValue")?.jsonPrimitive?.booleanOrNull
            ?: defaultValue
    }

}
