/*
 * Accepts a response only if its payload starts with the ACK control byte and throws
 * ResponseInvalidException otherwise; ACK_STRING holds that same byte as a one-character string.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.ResponseInvalidException
import com.belrivio.core.shared.util.String

class AckResponse {

    companion object {
        const val ACK: Byte = 0x06
        @get:JvmName("getACK_STRING")
        val ACK_STRING = String(ByteArray(1) { ACK })
    }

    object Factory : ResponseObjectFactory<AckResponse> {
        /**
         * Creates an ack response object.
         */
        override fun factory(response: Response<AckResponse>): AckResponse {
            // Only the first byte is checked and any bytes after it are ignored; an empty payload
            // makes first() throw before this check.
            if (response.payload.first() != ACK) throw ResponseInvalidException("Response is not ACK: Payload: ${response.payload} Message: ${response.originalMessage}")
            return AckResponse()
        }
    }

}
