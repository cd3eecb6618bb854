/*
 * Loads a configuration package from a directory or zip archive and turns it back into one JSON
 * object. parseConfigurationFile reads the required configuration.json and the optional rules,
 * HS50 and keyboard files, then builds a ConfigurationBundle. Building the bundle also decodes the
 * raw configuration into parsedConfiguration. toJson then puts the parsed fields next to the raw
 * object and the optional sections, using null for any section that is absent.
 */
package com.belrivio.core.shared.settings

import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.ruleExecutor.BarcodeRules
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.baseName
import com.soywiz.korio.file.std.openAsZip
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

data class ConfigurationBundle(
    val rawConfiguration: JsonObject,
    val hs50Settings:HS50Settings?,
    val rules: BarcodeRules?,
    val keyboardSettings: KeyboardSettings?
){
    /**
     * Decoded eagerly in the constructor, so a raw object that does not fit Configuration makes
     * construction itself throw.
     */
    val parsedConfiguration: Configuration = jsonParser.decodeFromJsonElement(rawConfiguration)

    fun toJson() = buildJsonObject{
        this.put("name",this@ConfigurationBundle.parsedConfiguration.name)
        this.put("prettyCode",this@ConfigurationBundle.parsedConfiguration.prettyCode)
        this.put("platform",this@ConfigurationBundle.parsedConfiguration.platform)
        this.put("configuration",this@ConfigurationBundle.rawConfiguration)
        // HS50 settings are held as text, so they are parsed again here to nest as a JSON object
        // rather than a quoted string.
        val hs50Json = hs50Settings?.jsonString?.let { jsonParser.parseToJsonElement(it) } ?: JsonNull
        this.put("hs50settings",hs50Json)
        // A rules object whose chain is null is written as JSON null, the same as having no rules
        // at all.
        this.put("rules",
            if (this@ConfigurationBundle.rules?.chain != null){
                jsonParser.encodeToJsonElement(this@ConfigurationBundle.rules)
            } else {
                JsonNull
            })
        val keyboardSettings = keyboardSettings?.let{ jsonParser.encodeToJsonElement(keyboardSettings)} ?: JsonNull
        this.put("keyboardSettings",keyboardSettings)
    }

    companion object{
        /**
         * Unknown keys in the files are ignored, and encodeDefaults makes properties left at their
         * default values still appear in the output of toJson.
         */
        private val jsonParser = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }

        suspend fun parseConfigurationFile(zipFile:VfsFile): ConfigurationBundle {
            val zipFileName = zipFile.baseName.lowercase()

            // For an archive, the recursive call reads the entries from the zip's opened root, so
            // the file checks below apply inside the archive.
            if(zipFileName.endsWith(".nimmstaconfig") || zipFileName.endsWith(".zip")) return zipFile.openAsZip { parseConfigurationFile(it) }
            else if(!zipFile["configuration.json"].exists()) throw InvalidArgumentException("zipFile is not a valid nimmstaconfig file. Missing configuration.json.")

            // Files are read in this order: configuration, rules, HS50 settings, keyboard settings
            val configuration = jsonParser.parseToJsonElement(zipFile["configuration.json"].readString()).jsonObject
            // Each optional file that is absent becomes null instead of raising an error.
            val rules = if (zipFile["belrivio_rules.json"].exists()) BarcodeRules.fromString(zipFile["belrivio_rules.json"].readString()) else null
            val hs50Settings = if (zipFile["hs50_settings.json"].exists()) HS50Settings(zipFile["hs50_settings.json"].readString()) else null
            val keyboardSettings = if (zipFile["keyboard_settings.json"].exists()) jsonParser.decodeFromString(KeyboardSettings.serializer(),zipFile["keyboard_settings.json"].readString()) else null

            return ConfigurationBundle(
                configuration,
                hs50Settings,
                rules,
                keyboardSettings
            )
        }
   }
}
