/*
 * Collects burst settings through a chain of step interfaces, where each setter stores its value
 * and returns the same builder typed as the next step. Subclasses read these shared fields in
 * build(), and they skip the timing values when permanent() has set the flag.
 */
package com.belrivio.core.shared.textprotocol.action

abstract class BELRIVIODeviceBurstBuilder<T : BELRIVIODeviceBurst> :
    TypeStep<T>, RepeatStep<T>, PeriodDurationStep<T>, PulseDurationStep<T>, BuildStep<T> {

    var permanent = false
    var repeats: Int = 0
    /**
     * These defaults apply when a chain calls build() straight after repeats(), because
     * PeriodDurationStep also exposes build().
     */
    var periodDuration : Int = 500
    var pulseDuration : Int = 200

    override fun burst(): RepeatStep<T> {
        permanent = false
        return this
    }

    override fun permanent(): BuildStep<T> {
        permanent = true
        return this
    }

    override fun repeats(repeats: Int): PeriodDurationStep<T> {
        this.repeats = repeats
        return this
    }

    override fun duration(duration: Int): PulseDurationStep<T> {
        this.periodDuration = duration
        return this
    }

    override fun pulseDuration(duration: Int): BuildStep<T> {
        this.pulseDuration = duration
        return this
    }
}
