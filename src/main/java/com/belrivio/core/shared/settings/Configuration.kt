/*
 * Immutable record of three required strings: name, prettyCode and platform.
 */
package com.belrivio.core.shared.settings

import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates a serializer that maps each property to a field of the same name.
 */
@Serializable
data class Configuration(
    val name: String,
    val prettyCode: String,
    val platform: String
)
