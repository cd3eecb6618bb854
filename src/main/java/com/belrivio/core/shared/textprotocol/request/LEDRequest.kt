/*
 * Sets the LED color through the setLedIntensity action, which works only for protocol versions
 * before PROTOCOL_VERSION_BETA_CRP.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.message.toEncodedMessage
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.Version

/**
 * The color is encoded with toFSTPProtocol and converted using EncodedMessage.STANDARD_ENCODING,
 * not the plain EncodedMessage constructor.
 */
class LEDRequest(color: Color,
                 cancellationToken: CancellationToken? = null) :
        AckRequest(
            "setLedIntensity",
            toEncodedMessage(toFSTPProtocol(color),EncodedMessage.STANDARD_ENCODING),
            cancellationToken ) {
    constructor(hex: String,
                cancellationToken: CancellationToken? = null)
            : this(Color.fromFSTPString(hex), cancellationToken)

    /**
     * From PROTOCOL_VERSION_BETA_CRP on this throws UnsupportedOperationException, whose message
     * points to burst requests.
     */
    override fun payloadForVersion(version: Version) =
            if(version < TextProtocolAPI.PROTOCOL_VERSION_BETA_CRP) payload
            else throw UnsupportedOperationException("Only burst supported from 0.6")

}
