/*
 * One module that fails a version requirement, with the comparison rule and the version needed.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version
import com.soywiz.korio.annotations.Keep

@Keep
data class CompatibilityIssue(
    val moduleType: ModuleType,
    val moduleName: String,
    val equalityDef: EqualityDef,
    val versionNeeded: Version? = null,
    val softwareUpdateType: SoftwareUpdateType? = null,
    val isSoft: Boolean = false,
) {

    override fun toString(): String {
        // Leaves out moduleType, softwareUpdateType and isSoft; a missing versionNeeded prints as
        // "null".
        return "$moduleName, version needed: $equalityDef $versionNeeded"
    }
}
