/*
 * Wraps an SSI command, given as hex text or raw bytes, in an ExecuteSSICommand request whose
 * reply is parsed by DecoderBoardSSICommandResponse.Factory.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.DecoderBoardSSICommandResponse
import com.soywiz.krypto.encoding.Hex

/**
 * This represents a general ssi command.
 *
 * @param ssiCommandPayloadHex The payload of the ssi command in hex format
 */
class DecoderBoardSSICommandRequest(ssiCommandPayloadHex: String,
                                    cancellationToken: CancellationToken? = null) :
        Request<DecoderBoardSSICommandResponse>("ExecuteSSICommand",
                EncodedMessage(toFSTPProtocol((ssiCommandPayloadHex.length + 2)) + ssiCommandPayloadHex),
                DecoderBoardSSICommandResponse.Factory,
                cancellationToken) {

    /**
     * Bytes become uppercase hex and go to the primary constructor, where the length prefix is the
     * hex length plus 2; e.g. bytes 0xAB 0xCD give "ABCD" and prefix toFSTPProtocol(6).
     */
    constructor(ssiCommandPayload: ByteArray, cancellationToken: CancellationToken? = null)
            : this(Hex.encodeUpper(ssiCommandPayload), cancellationToken)
}
