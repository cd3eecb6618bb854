/*
 * Describes a release as a FileInfo that also carries its component files, and picks which
 * components to install from their isNewerVersion flags. The selection is fixed at construction,
 * and equality, hashing and JSON all build on the FileInfo base.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReleaseFileInfo(
    name: String,
    installVersion: Version,
    type: SoftwareUpdateType,
    isNewerVersion: Boolean = true,
    isDowngrade: Boolean = false,
    errorReason: Throwable? = null,
    val allowMultiple: Boolean = false,
    val updateComponents: List<FileInfo>? = null,
    val selectedComponents: List<FileInfo>? = if (allowMultiple)
        updateComponents?.filter { it.isNewerVersion }
    else
        updateComponents?.run { listOf(first { it.isNewerVersion }) }
) : FileInfo(
    name,
    installVersion,
    type,
    isNewerVersion,
    isDowngrade,
    errorReason
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReleaseFileInfo) return false
        if (!super.equals(other)) return false
        if (allowMultiple != other.allowMultiple) return false
        // selectedComponents plays no part in equality or hashCode.
        if (updateComponents != other.updateComponents) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + allowMultiple.hashCode()
        result = 31 * result + (updateComponents?.hashCode() ?: 0)
        return result
    }

    override fun toJson(): JsonObject {
        return buildJsonObject {
            super.toJson().forEach { (k, v) -> put(k, v) }
            put("allowMultiple", allowMultiple)
            // Null lists are written as empty arrays.
            put("updateComponents", JsonArray(updateComponents?.map { it.toJson() } ?: emptyList()))
            put("selectedComponents", JsonArray(selectedComponents?.map { it.toJson() } ?: emptyList()))
        }
    }
}
