/*
 * Another InvalidLayoutException subtype, so a catch for InvalidLayoutException also catches it,
 * and its constructors pass straight through.
 */
package com.belrivio.core.shared.exception

class LayoutMalformedException: InvalidLayoutException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor() : super()
}
