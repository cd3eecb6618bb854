package com.belrivio.core.shared.textprotocol.charset

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Exception thrown when there is an issue with the character encoding.
 */
class BELRIVIOEncodingException(message: String) : Throwable(message), BELRIVIOExceptionInterface
