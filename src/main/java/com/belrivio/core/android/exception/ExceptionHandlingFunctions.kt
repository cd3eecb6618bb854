@file:JvmName("ExceptionHandlingFunctions")

package com.belrivio.core.android.exception

/**
 * Plain forms of the extensions in ExceptionHandlingKt.kt, for callers that pass the throwable.
 */
fun userMessage(t: Throwable) = t.userMessage()
fun isUserPresentable(t: Throwable) = t.isUserPresentable()
fun handle(t: Throwable) = t.handle()
