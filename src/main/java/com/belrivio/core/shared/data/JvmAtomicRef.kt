/*
 * Implements KorAtomicBase by synchronizing compareAndSet on the instance. It compares with ==, so
 * an equal but distinct object counts as a match.
 */
package com.belrivio.core.shared.data

import com.soywiz.korio.concurrent.atomic.KorAtomicBase

open class JvmAtomicRef<T>(override var value: T) : KorAtomicBase<T> {
	override fun compareAndSet(expect: T, update: T): Boolean {
		synchronized(this) {
			return if (this.value == expect) {
				this.value = update
				true
			} else {
				false
			}
		}
	}
}
