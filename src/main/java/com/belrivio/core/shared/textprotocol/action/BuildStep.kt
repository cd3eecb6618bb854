package com.belrivio.core.shared.textprotocol.action

/**
 * BuildStep is last in the builder block.  Once reached, the Build method will return the T type
 * with the parameters set on the builder
 */
interface BuildStep<T> {
    /**
     * Reached from pulseDuration() or permanent(); both return the same builder.
     */
    fun build(): T
}
