package com.belrivio.core.shared.textprotocol.action

/**
 * Type Step is the first step in the builder chain.  In this step, the developer specifies either
 * Burst for a burst command, or permanent wherein the latter sets a repeat of 0.
 */
interface TypeStep<T> {
    fun burst(): RepeatStep<T>
    /**
     * Skips repeats and durations; build() then uses 0 repeats with a 100/100 period and pulse.
     */
    fun permanent(): BuildStep<T>
}
