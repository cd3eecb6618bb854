/*
 * An exception for a rejected argument, with an optional cause, that implements the shared
 * BELRIVIO exception interface.
 */
package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class InvalidArgumentException(message: String, cause: Throwable? = null) : Exception(message, cause), BELRIVIOExceptionInterface
