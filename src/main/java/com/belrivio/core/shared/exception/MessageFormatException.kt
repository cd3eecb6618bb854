package com.belrivio.core.shared.exception

import com.belrivio.core.shared.textprotocol.message.EncodedMessage

/**
 * Is thrown when the formatting of a TextProtocolMessage that we received is incorrect.
 */
class MessageFormatException
/**
 * @param message The description of the occurrence.
 * @param protocolMessage The invalid protocol message.
 * @param reason The cause of the occurrence.
 */
constructor(
    message: String,
    /**
     * The invalid protocol message which caused the exception
     */
    val protocolMessage: String, reason: Throwable? = null
) :
    TextProtocolException(
        "$message ProtocolMessage:$protocolMessage",
        reason
    ) {

    /**
     * @param message         The description of the occurrence.
     * @param protocolMessage The invalid protocol message.
     * @param reason          The cause of the occurrence.
     */
    constructor(message: String, protocolMessage: EncodedMessage, reason: Throwable? = null) : this(
        message,
        protocolMessage.toString(),
        reason
    ) {
    }

}
