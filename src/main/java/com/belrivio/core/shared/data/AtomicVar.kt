/*
 * Guards one value with an AtomicMutex. withLockBlocking and withLockAsync pass the value as both
 * receiver and argument to a block run under the lock. updateBlocking also stores the block's
 * result as the new value. When a name is given, each lock and unlock is logged with the
 * instance's hashCode.
 */
package com.belrivio.core.shared.data

import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.runBlocking

class AtomicVar<T>(data: T, val name: String? = null) {
	private var value = data
	private val mutex = AtomicMutex()

	val isLocked: Boolean
		get() = mutex.isLocked

	fun <R> withLockBlocking(block: T.(T) -> R): R {
		return runBlocking {
			try {
				logLock()
				mutex.withLock {
					block(value, value)
				}
			} finally {
				logUnlock()
			}
		}
	}

	suspend fun <R> withLockAsync(block: suspend T.(T) -> R): R {
		try {
			logLock()
			return mutex.withLock {
				block(value, value)
			}
		} finally {
			logUnlock()
		}
	}

	/**
	 * Like [withLockBlocking], but block returns the new value, which is stored and returned.
	 */
	fun updateBlocking(block: (T) -> T): T = withLockBlocking { block(it).also { value = it } }

	private fun logLock() {
		if (name != null) Log.d("AtomicVar", "Lock ${this.hashCode()}: $name")
	}

	private fun logUnlock() {
		if (name != null) Log.d("AtomicVar", "UnLock ${this.hashCode()}: $name")
	}
}
