package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

/**
 * Which bound of a VersionInfoConstraint a version failed.
 */
enum class EqualityDef {
    EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL
}
