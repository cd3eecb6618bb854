package com.belrivio.core.shared.data

import kotlinx.coroutines.sync.Mutex

/**
 * Wraps a mutex so that data is only accessed by one coroutine at a time.
 */
class AtomicMutex {
	val mutex = Mutex()

	val isLocked: Boolean
		get() = mutex.isLocked

	/**
	 * Unlocks even when block throws. The Mutex is not reentrant, so nesting withLock on the same
	 * instance suspends forever.
	 */
	suspend inline fun <R> withLock(block: () -> R): R {
		mutex.lock()
		try {
			return block()
		} finally {
			mutex.unlock()
		}
	}
}
