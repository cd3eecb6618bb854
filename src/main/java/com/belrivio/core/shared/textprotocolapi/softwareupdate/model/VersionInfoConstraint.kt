/*
 * Holds optional version bounds that serialize under the operator symbols themselves as JSON keys.
 * inequalityFor tests one version against the non-null bounds in a fixed order and turns the first
 * failed bound into a CompatibilityIssue.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version
import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class VersionInfoConstraint(
    @SerialName("=")
    val equals: Version? = null,
    @SerialName(">")
    val greaterThan: Version? = null,
    @SerialName(">=")
    val greaterThanOrEqual: Version? = null,
    @SerialName("<")
    val lesserThan: Version? = null,
    @SerialName("<=")
    val lesserThanOrEqual: Version? = null
) {

    /**
     * Returns the first constraint that [version] violates, or null if it satisfies all of them
     * or no version is given.
     */
    fun inequalityFor(
        type: ModuleType,
        name: String,
        version: Version?,
        softwareUpdateType: SoftwareUpdateType? = null,
        isSoft: Boolean = false,
    ): CompatibilityIssue? {
        // A missing version is never reported as an issue.
        if (version == null) return null
        // Checks run in a fixed order, so only the first failed bound is reported; a version that
        // breaks several bounds reports the equality one first.
        if (equals != null && equals != version) {
            return CompatibilityIssue(type, name, EqualityDef.EQUAL, equals, softwareUpdateType, isSoft)
        } else if (greaterThan != null && greaterThan >= version) {
            return CompatibilityIssue(type, name, EqualityDef.GREATER_THAN, greaterThan, softwareUpdateType, isSoft)
        } else if (greaterThanOrEqual != null && greaterThanOrEqual > version) {
            return CompatibilityIssue(type, name, EqualityDef.GREATER_THAN_OR_EQUAL, greaterThanOrEqual, softwareUpdateType, isSoft)
        } else if (lesserThan != null && lesserThan <= version) {
            return CompatibilityIssue(type, name, EqualityDef.LESS_THAN, lesserThan, softwareUpdateType, isSoft)
        } else if (lesserThanOrEqual != null && lesserThanOrEqual < version) {
            return CompatibilityIssue(type, name, EqualityDef.LESS_THAN_OR_EQUAL, lesserThanOrEqual, softwareUpdateType, isSoft)
        }
        // Reached when every bound that is set holds, or when no bound is set.
        return null
    }
}
