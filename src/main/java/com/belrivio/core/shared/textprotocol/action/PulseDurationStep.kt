package com.belrivio.core.shared.textprotocol.action

/**
 * PulseDurationStep is the fourth step in the builder chain. In this step, the developer specifies
 * the pulseDuration of the burst sent to the BELRIVIO XR Device.
 */
interface PulseDurationStep<T> {
    /**
     * Time the output is on within each period; the rest is off.
     */
    fun pulseDuration(duration: Int): BuildStep<T>
}
