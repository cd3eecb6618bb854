/*
 * A subtype of InvalidLayoutException that passes each of its three constructor forms straight to
 * the parent.
 */
package com.belrivio.core.shared.exception

class LayoutIOException: InvalidLayoutException {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
