/*
 * Keeps a response's payload as plain text: the factory copies Response.stringPayload with no
 * further parsing.
 */
package com.belrivio.core.shared.textprotocol.response

class GenericStringResponse(
    var payload: String = "",
) {
    object Factory : ResponseObjectFactory<GenericStringResponse> {
        override fun factory(response: Response<GenericStringResponse>): GenericStringResponse {
            return GenericStringResponse(response.stringPayload)
        }

    }
}
