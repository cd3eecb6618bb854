/*
 * Subtype of BELRIVIOBlueException for connect failures; each constructor passes its code, message
 * or cause to the parent.
 */
package com.belrivio.core.shared.exception.nimmstablue

open class BELRIVIOBlueConnectException : BELRIVIOBlueException {
    constructor(code : Int) : super(code)
    constructor(message : String) : super(message)
    constructor(message : String, cause: Throwable?) : super(message, cause)
}
