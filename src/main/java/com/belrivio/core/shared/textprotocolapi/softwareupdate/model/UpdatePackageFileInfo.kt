/*
 * Describes one file of a serializable update package and checks it against a device's installed
 * versions. The two issue methods delegate to the hard or soft requirement set and return an empty
 * set when that set is absent. compareTo picks the installed version that matches the file's type
 * string and compares the file's version with it.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class UpdatePackageFileInfo(
        val name: String,
        val type: String,
        val file: String,
        val size: Int,
        val version: Version,
        val requirements: UpdateFileRequirements? = null,
        val softRequirements: UpdateFileRequirements? = null,
        val readStrategy: String? = null
) {
    fun compatibilityIssues(versions: DeviceVersions): Set<CompatibilityIssue> {
        return requirements?.inCompatibleModules(versions) ?: emptySet()
    }

    /**
     * Unlike compatibilityIssues, this passes true to inCompatibleModules.
     */
    fun softCompatibilityIssues(versions: DeviceVersions): Set<CompatibilityIssue> {
        return softRequirements?.inCompatibleModules(versions, true)
                ?: emptySet()
    }

    /**
     * The result's sign comes from version.compareTo against the installed version chosen by type,
     * and an unknown type string yields 0.
     */
    fun compareTo(versions: DeviceVersions): Int = when (type) {
        SoftwareUpdateType.Bootloader.toString() -> version.compareTo(versions.loaderVersion)
        SoftwareUpdateType.FirmwareMCU.toString() -> version.compareTo(versions.firmwareVersion)
        SoftwareUpdateType.ScriptBLE.toString() -> version.compareTo(versions.bleAppVersion)
        SoftwareUpdateType.FirmwareDecoder.toString() -> version.compareTo(versions.imagerVersion)
        // This shares imagerVersion with FirmwareDecoder.
        SoftwareUpdateType.LargeDecoderFW.toString() -> version.compareTo(versions.imagerVersion)
        SoftwareUpdateType.FirmwareTouch.toString() -> {
            // With touch controller version 11 installed, only package version 10 counts as newer
            if(versions.touchControllerVersion == Version("11", true)) {
                if(version == Version("10", true)) {
                    1
                } else {
                    -1
                }
            } else {
                // A null touch controller version is compared as Version("0").
                version.compareTo(versions.touchControllerVersion ?: Version("0"))
            }
        }
        // Release packages must be compared through their sub-packages, so this case throws.
        SoftwareUpdateType.Release.toString() -> throw InvalidStateException("Should not be called for a release version. Please check sub-packages")
        else -> 0
    }
}
