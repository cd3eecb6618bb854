package com.belrivio.core.shared.exception

import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest

/**
 * Is thrown when a CRPProtocolRequest failed.
 */
class ProtocolRequestException
/**
 * @param protocolRequest The request that failed.
 * @param t               The cause of the failure. This exception will inherit the message of the given exception.
 */(
    protocolRequest: CRPProtocolRequest<Any>,
    t: Throwable
) : TextProtocolException(
    "Protocol Request failed with message " + t.message + ". \n Request: " + protocolRequest.toString() + "\n Debug-Info: " + protocolRequest.debugInfo,
    t
)
