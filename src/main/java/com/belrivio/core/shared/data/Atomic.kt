/*
 * Increment and decrement helpers for Long and Int atomics. Each one reads the value once,
 * computes plus or minus one and tries a single compareAndSet. If another writer changed the value
 * in between, it throws ConcurrentModificationException instead of retrying, so callers must
 * expect that exception under contention.
 */
package com.belrivio.core.shared.data

import com.soywiz.korio.concurrent.atomic.KorAtomicBase

import java.util.ConcurrentModificationException

fun KorAtomicBase<Long>.incrementAndGet(): Long {
	val current = value
	val next = current + 1L
	if (!compareAndSet(current, next)) {
		throw ConcurrentModificationException()
	}
	return next
}

fun KorAtomicBase<Long>.decrementAndGet(): Long {
	val current = value
	val next = current - 1L
	if (!compareAndSet(current, next)) {
		throw ConcurrentModificationException()
	}
	return next
}

fun KorAtomicBase<Int>.incrementAndGet(): Int {
	val current = value
	val next = current + 1
	if (!compareAndSet(current, next)) {
		throw ConcurrentModificationException()
	}
	return next
}

fun KorAtomicBase<Int>.decrementAndGet(): Int {
	val current = value
	val next = current - 1
	if (!compareAndSet(current, next)) {
		throw ConcurrentModificationException()
	}
	return next
}
