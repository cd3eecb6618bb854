/*
 * Describes a release by name, version and optional module requirements, and checks those
 * requirements against a device's versions.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class BELRIVIOReleaseInfo(
    val name: String,
    val version: Version,
    val requirements: UpdateFileRequirements? = null,
) {

    /**
     * With no requirements the safe call yields null and orEmpty turns it into an empty set, so a
     * release without requirements never reports issues.
     */
    fun compatibilityIssues(versions: DeviceVersions): Set<CompatibilityIssue> =
        requirements?.inCompatibleModules(versions).orEmpty()
}
