/*
 * Holds one reply to a CRPProtocolRequest: its id, action, payload bytes and the factory that
 * turns the payload into a typed object. The secondary constructor encodes a String payload and
 * defaults the factory to the one from the request's source. The typed object is built once during
 * construction and cached, so a malformed payload surfaces as an exception from the constructor.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toByteArray
import com.soywiz.klock.DateTime

open class Response<T>(
    val request: CRPProtocolRequest<T>,
    val id: String,
    val action: String,
    val payload: EncodedMessage,
    val responseObjectFactory: ResponseObjectFactory<T>,
    val responseTime: DateTime = DateTime.now(),
    //The original message which created this Response Object.
    internal val originalMessage: EncodedMessage? = null
) {
    companion object {
        /**
         * Default terminator that ResponseParser strips from old-format messages.
         */
        const val TERMINATOR = '\r'
    }

    constructor(
        request: CRPProtocolRequest<T>,
        id: String,
        action: String,
        response: String,
        responseObjectFactory: ResponseObjectFactory<T> = request.requestSource.responseObjectFactory,
        responseTime: DateTime = DateTime.now(),
        originalMessage: EncodedMessage? = null
    ) : this(
        request = request,
        id = id,
        action = action,
        payload = EncodedMessage(response.toByteArray()),
        responseObjectFactory = responseObjectFactory,
        responseTime = responseTime,
        originalMessage = originalMessage
    )

    var internalResponseObject: T? = null
    val responseObject: T
        get() {
            if (internalResponseObject == null) {
                internalResponseObject = responseObjectFactory.factory(this)
            }
            return internalResponseObject!!
        }

    val stringPayload: String by lazy {
        payload.toString()
    }

    val protocolVersion = request.protocolVersion

    /**
     * Initializers run in textual order, so this must stay last: internalResponseObject and
     * protocolVersion are set before the factory runs.
     */
    init {
        //Implicitly trigger calculation of response object.
        responseObject
    }
}
