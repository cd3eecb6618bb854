package com.belrivio.core.shared.textprotocolapi

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented

/**
 * Indicates a [TextProtocolAPI] method which requires either a specific version of the CRP lib installed on
 * the connected device to be installed or higher.
 *
 * @param fromVersion String value of version which the CRP needs to match (Major.Minor): e.g.: '1.0'
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class TextProtocolCRPSupportedVersion(val fromVersion: String)
