/*
 * Acknowledged request built from a raw payload string, which is sent unchanged to older protocol
 * versions and length-prefixed for newer ones.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI
import com.belrivio.core.shared.util.Version

class AckRequestString(action: String,
                       val payloadString: String,
                       cancellationToken: CancellationToken? = null) :
        AckRequest(
            action,
            EncodedMessage(payloadString),
            cancellationToken) {
    /**
     * Below PROTOCOL_VERSION_BETA_CRP the plain payload is used; from that version on, a
     * 5-character string gets toFSTPProtocol(5) in front.
     */
    override fun payloadForVersion(version: Version) =
        if (version < TextProtocolAPI.PROTOCOL_VERSION_BETA_CRP) payload
        else EncodedMessage(toFSTPProtocol(payloadString.length) + payloadString)
}
