/*
 * Base failure for an unusable software file; the file name is not stored and only shapes the
 * default message.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.exception

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.CompatibilityIssue

open class SoftwareFileUnsupportedException(
    file: String,
    message: String = "Software file $file unsupported",
    cause: Throwable? = null,
    val issues: Collection<CompatibilityIssue>? = null,
) : Throwable(message, cause)
