/*
 * Wraps a WeakReference; value and get() return null once the object is collected.
 */
package com.belrivio.core.shared.data

import java.lang.ref.WeakReference

class NimWeakReference<T : Any>(initial: T) {
	private val _value = WeakReference(initial)

	val value: T?
		get() = _value.get()

	fun get(): T? = value
}
