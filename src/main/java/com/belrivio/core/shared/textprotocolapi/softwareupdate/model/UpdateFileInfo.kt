/*
 * Holds an update file's metadata decoded from JSON and checks it against a device's versions.
 * When package entries exist, the issues come only from them, hard and soft together; otherwise
 * they come from the release info, or there are none.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class UpdateFileInfo(val packages: List<UpdatePackageFileInfo>? = null, val release: BELRIVIOReleaseInfo? = null) {
    fun isCompatibleWith(versions: DeviceVersions): Boolean {
        return compatibilityIssues(versions).isEmpty()
    }

    fun compatibilityIssues(versions: DeviceVersions): Set<CompatibilityIssue> {
        // A non-null package list returns here even when empty, so the release info is skipped and
        // the result is no issues.
        packages?.let { packages ->
            return packages.fold(setOf<CompatibilityIssue>()) { set, meta ->
                set + meta.compatibilityIssues(versions) + meta.softCompatibilityIssues(versions)
            }
        }
        return release?.compatibilityIssues(versions) ?: emptySet()
    }

    @Keep
    companion object {
        /**
         * Unknown keys are ignored and relaxed syntax is accepted, so extra JSON fields don't fail
         * decoding.
         */
        private val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

        fun parseJSON(json: String): UpdateFileInfo {
            return jsonParser.decodeFromString(UpdateFileInfo.serializer(), json)
        }
    }
}
