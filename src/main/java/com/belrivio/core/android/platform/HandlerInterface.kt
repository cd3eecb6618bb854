/*
 * Declares posting to the main thread, delayed background posting and delayed main-thread posting;
 * each lambda overload wraps the function in a Runnable and forwards.
 */
package com.belrivio.core.android.platform

interface HandlerInterface {
    fun postToMainThread(runnable: Runnable?)
    /**
     * Lets Kotlin callers pass a plain lambda without building a Runnable.
     */
    fun postToMainThread(runnable: () -> Unit) {
        postToMainThread(Runnable { runnable() })
    }

    fun postDelayedBackground(delay: Long, runnable: Runnable?)
    fun postDelayedBackground(delay: Long, runnable: () -> Unit) {
        postDelayedBackground(delay, Runnable { runnable() })
    }

    fun postToMainDelayed(delay: Long, runnable: Runnable?)
    fun postToMainDelayed(delay: Long, runnable: () -> Unit) {
        postToMainDelayed(delay, Runnable { runnable() })
    }
}
