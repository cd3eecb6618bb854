/*
 * Specialization of SingleRunQueue whose elements produce no result value.
 */
package com.belrivio.core.shared.util

abstract class SingleRunQueueUnit<T>: SingleRunQueue<T, Unit>() {
    abstract override var queue: RunQueue<T, Unit>
}
