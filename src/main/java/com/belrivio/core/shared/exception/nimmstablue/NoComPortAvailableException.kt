package com.belrivio.core.shared.exception.nimmstablue

/**
 * This Exception occurs, when no COM port is currently free,
 * to associate with a new device.
 */
class NoComPortAvailableException : Exception {
    /**
     * Extends Exception directly, so it has no blue code and no isIgnorable.
     */
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor() : super("No free COM port with scanner found. Please connect (another) bluetooth stick.") {}
}
