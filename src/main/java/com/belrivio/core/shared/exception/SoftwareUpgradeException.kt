/*
 * Open base for upgrade errors; wrapping only a cause reuses its message, or an empty one when the
 * cause has none.
 */
package com.belrivio.core.shared.exception

open class SoftwareUpgradeException : Exception {
    constructor(message: String, cause: Throwable? = null) : super(message, cause)
    constructor(cause: Throwable) : this(cause.message ?: "", cause)
}
