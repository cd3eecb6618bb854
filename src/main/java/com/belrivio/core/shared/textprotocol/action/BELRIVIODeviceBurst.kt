/*
 * Base type that holds a burst's repeat count, its period and pulse durations, and its mutable
 * encoded request payload.
 */
package com.belrivio.core.shared.textprotocol.action

import com.belrivio.core.shared.textprotocol.message.EncodedMessage

abstract class BELRIVIODeviceBurst(
    private val repeats: Int,
    private val periodDuration: Int,
    private val pulseDuration: Int,
    var requestPayload: EncodedMessage
)
