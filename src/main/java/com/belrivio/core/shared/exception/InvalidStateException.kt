/*
 * An exception for an invalid state, and it reports itself as critical through isCritical.
 */
package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class InvalidStateException(message: String) : Exception(message), BELRIVIOExceptionInterface {
    override fun isCritical(): Boolean = true
}
