/*
 * Signals an empty software package as an unsupported file with a fixed default message.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.exception

class SoftwareFileEmptyException(
    file: String,
    message: String = "We do not support empty packages",
    cause: Throwable? = null,
) : SoftwareFileUnsupportedException(file, message, cause)
