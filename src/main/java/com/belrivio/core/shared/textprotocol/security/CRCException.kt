/*
 * Raises a text-protocol error whose text reports an invalid CRC checksum, followed by the
 * message's original text.
 */
package com.belrivio.core.shared.textprotocol.security

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.message.CRPMessage

class CRCException(message: CRPMessage) : TextProtocolException("CRC Checksum invalid for message " + message.originalMessage)
