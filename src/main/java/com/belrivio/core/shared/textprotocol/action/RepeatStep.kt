package com.belrivio.core.shared.textprotocol.action

/**
 * RepeatStep is the second step in the builder chain. In this step, the developer specifies the
 * number of repetitions of the burst to run.
 */
interface RepeatStep<T> {
    /**
     * Stored as given; BurstRequest checks it only when build() constructs the burst.
     */
    fun repeats(repeats: Int): PeriodDurationStep<T>
}
