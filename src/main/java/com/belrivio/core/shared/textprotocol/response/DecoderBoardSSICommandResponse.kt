/*
 * Checks an SSI reply framed as a two-byte size followed by the data, then wraps the data that
 * follows the size. The size must equal the number of characters after the first two, or
 * ResponseInvalidException is thrown.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.ResponseInvalidException
import com.belrivio.core.shared.textprotocol.message.parseFSTPProtocolNumberToInt
import com.soywiz.korio.lang.substr
import com.soywiz.krypto.encoding.Hex

class DecoderBoardSSICommandResponse(val responsePayload: ByteArray, val responsePayloadHex: String) {

    object Factory : ResponseObjectFactory<DecoderBoardSSICommandResponse> {
        override fun factory(response: Response<DecoderBoardSSICommandResponse>): DecoderBoardSSICommandResponse {
            // slice(0..1) throws if the payload has fewer than two bytes.
            val parsedBytes = response.payload.slice(0..1)
            val size = parsedBytes.parseFSTPProtocolNumberToInt()

            // For example, a decoded size of 10 passes only when exactly 10 characters follow the
            // size prefix.
            return if (size != response.stringPayload.substr(2).length) {
                throw ResponseInvalidException("SSI-Response is not valid: Size (" + size + ") needs to match the length of the response payload: " + response.stringPayload.substr(2))
            } else {
                DecoderBoardSSICommandResponse(responsePayload = Hex.decode(response.payload.slice(2..response.payload.size - 1).toString()), responsePayloadHex = response.payload.slice(2..response.payload.size - 1).toString())
            }
        }
    }

}
