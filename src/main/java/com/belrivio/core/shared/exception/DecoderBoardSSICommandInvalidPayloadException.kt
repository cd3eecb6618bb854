package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * This exception is thrown when a scanner ssi command is given an invalid payload
 */
class DecoderBoardSSICommandInvalidPayloadException(message: String) : Exception(message), BELRIVIOExceptionInterface
