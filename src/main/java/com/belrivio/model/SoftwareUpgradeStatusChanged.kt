/*
 * Builds the bridge event payload that reports an update's status, progress, remaining time and
 * sending flag.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments

class SoftwareUpgradeStatusChanged(private val status: SoftwareUpgradeStatus, private val progressPercent: Int? = 0, private val remainingTimeInSec: Int? = null, private val isSending: Boolean = false) : NativeEvent {

    /**
     * The numeric value, not the name, is what JavaScript receives as "updateStatus", so
     * renumbering changes the payload.
     */
    enum class SoftwareUpgradeStatus(val value: Int) {
        IN_PROGRESS(1),
        FINISHED_SUCCESS(2),
        FINISHED_ERROR(3)
    }

    override val eventName: String = "FirmwareUpdateStatusChanged"

    override fun asWritableMap() = Arguments.createMap().apply {
        putInt("updateStatus", status.value)
        // Null values omit the key; progress defaults to 0, so it is omitted only when null is
        // passed explicitly.
        progressPercent?.let { putInt("progressPercent", it) }
        remainingTimeInSec?.let { putInt("remainingTimeInSec", it) }
        putBoolean("isSending", isSending)
    }
}
