package com.belrivio.core.shared.textprotocol.action

/**
 * PeriodDurationStep is the third step in the builder chain. In this step, the developer specifies
 * the duration of the burst sent to the BELRIVIO XR Device.
 */
interface PeriodDurationStep<T> {
    fun duration(duration: Int): PulseDurationStep<T>
    /**
     * Skips both durations, so the builder defaults of 500 and 200 apply.
     */
    fun build(): T
}
