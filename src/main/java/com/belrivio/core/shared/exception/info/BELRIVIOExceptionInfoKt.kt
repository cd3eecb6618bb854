@file:JvmName("BELRIVIOExceptionInfoKt")

package com.belrivio.core.shared.exception.info

import com.belrivio.core.shared.platform.Platform

/**
 * These extensions delegate to BELRIVIOExceptionInfo, so an installed platform hook applies here
 * too.
 */
val Throwable.isIgnorable get() = BELRIVIOExceptionInfo.isIgnorable(this)

fun Throwable.userMessage() = BELRIVIOExceptionInfo.userMessage(this)

fun Throwable.developerMessage() = BELRIVIOExceptionInfo.developerMessage(this)

val Throwable.isCritical get() = BELRIVIOExceptionInfo.isCritical(this)

val Throwable.isUserPresentable get() = BELRIVIOExceptionInfo.isUserPresentable(this)

fun Throwable.handle() {
    Platform.analytics.handleError(this)
}
