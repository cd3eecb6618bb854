/*
 * JVM factory that creates a NimWeakReference for the given object.
 */
package com.belrivio.core.shared.data

fun <T : Any> nimWeakReference(initial: T) : NimWeakReference<T> = NimWeakReference(initial)
