/*
 * Triggers vibrator, LED and beeper bursts in one TriggerMultipleBurst request, taking either a
 * ready payload or the three optional bursts.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.action.BeeperBurst
import com.belrivio.core.shared.textprotocol.action.LEDBurst
import com.belrivio.core.shared.textprotocol.action.VibratorBurst
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

class MultiBurstRequest(payload: EncodedMessage,
                        cancellationToken: CancellationToken? = null) :
        AckRequest("TriggerMultipleBurst", payload, cancellationToken) {

    /**
     * Arguments are reordered to vibrator, LED, beeper for generateMultiBurstRequestPayload; there
     * a null burst is zero-filled rather than left out.
     */
    constructor(ledBurst: LEDBurst?,
                vibratorBurst: VibratorBurst?,
                beeperBurst: BeeperBurst?,
                cancellationToken: CancellationToken?)
            : this(EncodedMessage(generateMultiBurstRequestPayload(vibratorBurst, ledBurst, beeperBurst)), cancellationToken)
}
