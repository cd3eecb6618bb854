/*
 * Signals misuse of EncodedMessage, such as joining messages with different encodings.
 */
package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class EncodedMessageException(override val message: String) : Throwable(message), BELRIVIOExceptionInterface
