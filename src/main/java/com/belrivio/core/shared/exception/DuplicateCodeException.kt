package com.belrivio.core.shared.exception

/**
 * Unlike its siblings, this class does not implement BELRIVIOExceptionInterface.
 */
class DuplicateCodeException : Exception {

    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    constructor() : super()
}
