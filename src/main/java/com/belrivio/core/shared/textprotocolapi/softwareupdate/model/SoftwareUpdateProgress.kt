/*
 * Holds the sending progress of one update and serializes it as JSON primitives. weight gives the
 * update a relative size, taken from its bytes when known, or else from its remaining time.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import kotlinx.serialization.json.JsonPrimitive

data class SoftwareUpdateProgress(
    var isSending: Boolean,
    var progressPercent: Int,
    var remainingTimeInSec: Long,
    var type: SoftwareUpdateType,
    val complete: Boolean = false
) {
    /**
     * Optional, will be used instead of [remainingTimeInSec] if not null
     */
    var weightInBytes: Int? = null

    /**
     * A remaining time of 0 or less yields 1, so the time fallback is never zero.
     */
    val weight: Int
        get() = weightInBytes ?: if (remainingTimeInSec > 0) remainingTimeInSec.toInt() else 1

    fun toJson(): Map<String, JsonPrimitive> {
        return mapOf(
            "isSending" to JsonPrimitive(isSending),
            "progressPercent" to JsonPrimitive(progressPercent),
            "remainingTimeInSec" to JsonPrimitive(remainingTimeInSec),
            "type" to JsonPrimitive(type.name),
            "complete" to JsonPrimitive(complete)
        )
    }
}
