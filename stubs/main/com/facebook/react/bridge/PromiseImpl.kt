// Stand-in for React Native's PromiseImpl (the host program's bridge needs native libraries): records how it settled.
package com.facebook.react.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Keeps the first result or error, as JS only sees the first settle. */
class PromiseImpl : Promise {
    private val latch = CountDownLatch(1)
    @Volatile var isSettled = false; private set
    @Volatile var value: Any? = null; private set
    @Volatile var error: Throwable? = null; private set

    @Synchronized override fun resolve(value: Any?) {
        if (isSettled) return
        this.value = value
        isSettled = true
        latch.countDown()
    }

    @Synchronized override fun reject(throwable: Throwable) {
        if (isSettled) return
        error = throwable
        isSettled = true
        latch.countDown()
    }

    /** Waits until settled; false on timeout. */
    fun await(timeoutMillis: Long): Boolean = latch.await(timeoutMillis, TimeUnit.MILLISECONDS)

    override fun toString() = when {
        !isSettled -> "pending"
        error != null -> "rejected: $error"
        else -> "resolved: $value"
    }
}
