/*
 * Lets Java callers reach these Throwable extensions as static methods of ExceptionHandlingKt,
 * each forwarding its receiver to a shared handler.
 */
@file:JvmName("ExceptionHandlingKt")

package com.belrivio.core.android.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInfo
import com.belrivio.core.shared.platform.Platform

/**
 * Extension shorthands that pass the receiver to BELRIVIOExceptionInfo.
 */
fun Throwable.isIgnorable() = BELRIVIOExceptionInfo.isIgnorable(this)
fun Throwable.userMessage() = BELRIVIOExceptionInfo.userMessage(this)
fun Throwable.developerMessage() = BELRIVIOExceptionInfo.developerMessage(this)
fun Throwable.isCritical() = BELRIVIOExceptionInfo.isCritical(this)
fun Throwable.isUserPresentable() = BELRIVIOExceptionInfo.isUserPresentable(this)
/**
 * Unlike the lines above, handle reports the throwable through Platform.analytics instead of
 * querying exception info.
 */
fun Throwable.handle() = Platform.analytics.handleError(this)
