/*
 * Forwards to kotlinx.coroutines.runBlocking with the same defaults, so the caller blocks until
 * block returns its result.
 */
package com.belrivio.core.shared.promise

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope

inline fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, noinline block: suspend CoroutineScope.() -> T) = kotlinx.coroutines.runBlocking(context, block)
