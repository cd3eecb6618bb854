/*
 * JVM factory that returns a JvmAtomicRef. ensureNeverFrozen has an empty body here.
 */
package com.belrivio.core.shared.data

import com.soywiz.korio.concurrent.atomic.KorAtomicBase

fun <T> nimAtomic(initial: T): KorAtomicBase<T> = JvmAtomicRef(initial)

fun <T : Any> ensureNeverFrozen(value: T) {}
