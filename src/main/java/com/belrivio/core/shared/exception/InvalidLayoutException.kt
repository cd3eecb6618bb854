/*
 * An open base for layout exceptions, and its subclasses reuse its three constructor forms.
 */
package com.belrivio.core.shared.exception

open class InvalidLayoutException : Exception
{
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
