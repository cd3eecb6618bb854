/*
 * Holds the result of inspecting one update file: its name, target version, update type, version
 * direction, any error and required update types. It supports equality and hashing and serializes
 * to a JSON object. Subclasses can extend the JSON through toJson.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.exception.info.userMessage
import com.belrivio.core.shared.util.Version
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

open class FileInfo(
    val name: String,
    val installVersion: Version,
    val type: SoftwareUpdateType,
    val isNewerVersion: Boolean = true,
    val isDowngrade: Boolean = false,
    val errorReason: Throwable? = null,
    val requirements: Set<SoftwareUpdateType> = emptySet(),
) {

    /**
     * Fixed at construction: any errorReason makes the file unsupported.
     */
    val isSupported: Boolean = errorReason == null

    /**
     * requirements is left out of equality and hashCode, so two files that differ only in
     * requirements compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileInfo) return false

        if (name != other.name) return false
        if (installVersion != other.installVersion) return false
        if (type != other.type) return false
        if (isNewerVersion != other.isNewerVersion) return false
        if (isDowngrade != other.isDowngrade) return false
        // Throwable does not override equals, so this holds only for the same error object or when
        // both are null.
        if (errorReason != other.errorReason) return false
        if (isSupported != other.isSupported) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + installVersion.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + isNewerVersion.hashCode()
        result = 31 * result + isDowngrade.hashCode()
        result = 31 * result + (errorReason?.hashCode() ?: 0)
        result = 31 * result + isSupported.hashCode()
        return result
    }

    /**
     * errorReason becomes JSON null when absent, and requirements becomes an array of their names.
     */
    open fun toJson() = buildJsonObject {
        put("name", name)
        put("version", installVersion.toString())
        put("type", type.name)
        put("isNewerVersion", isNewerVersion)
        put("isDowngrade", isDowngrade)
        put("isSupported", isSupported)
        put("errorReason", errorReason?.userMessage())
        put("requirements", JsonArray(requirements.map { JsonPrimitive(it.name) }))
    }
}
