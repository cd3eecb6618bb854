/*
 * Wraps a CRP request in an FSTP frame. The content is '?', the optional ID, the action and the
 * payload. Before it comes a header of '[()]', the 8-character target address, the 12-character
 * source address and the content length. After it comes a CRC16 Modbus checksum in hex.
 * toEncodedMessage builds the whole frame, and subclasses change only the content by overriding
 * getMessageContent.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.FSTPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.security.CRC16Modbus
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toByteArray

open class FSTPProtocolRequest<T>(
    requestSource: Request<T>,
    action: String,
    payload: EncodedMessage,
    protocolVersion: Version,
    val targetAddress: String,
    val sourceAddress: String,
    priority: Int? = null
) : CRPProtocolRequest<T>(requestSource, action, payload, protocolVersion, priority) {
    init {
        if (targetAddress.length != 8)
            throw TextProtocolException("Wrong length for client address")
        if (sourceAddress.length != 12)
            throw TextProtocolException("Wrong length for scanner address")
    }

    open fun getMessageContent(): EncodedMessage {
        // 63 = '?' marks a request
        var message = EncodedMessage.EMPTY.apply {
            // The message starts empty but with the payload's encoding, so the concatenated result
            // keeps that encoding.
            encoding = payload.encoding
        } + 63.toByte()
        id?.let { message += it.toFSTPProtocol().toByteArray() }
        return message + action.toByteArray() + payload
    }

    open fun getMessageContentWithHeader(): EncodedMessage {
        val message = getMessageContent()
        // Content above 247 bytes is rejected: a 247-byte message passes and a 248-byte one
        // throws.
        if (message.size > 247)
            throw Exception("Message too big: $message. Size: ${message.size}")
        val prefix = EncodedMessage("[()]$targetAddress$sourceAddress${message.size.toFSTPProtocol(FSTPProtocolDefinition.CONTENT_LENGTH)}")
        val result = prefix + message
        result.encoding = message.encoding
        return result
    }

    override fun toEncodedMessage(): EncodedMessage =
        getMessageContentWithHeader() + crc().toByteArray()

    /**
     * Rebuilds the header and content and computes the checksum over those bytes only, so the CRC
     * never covers itself.
     */
    protected fun crc(): String =
        CRC16Modbus.getBelrivioCRCAsHex(getMessageContentWithHeader().byteArray)
}
