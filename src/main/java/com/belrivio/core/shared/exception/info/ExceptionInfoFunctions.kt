package com.belrivio.core.shared.exception.info

/**
 * Plain-function forms of the Throwable extensions in BELRIVIOExceptionInfoKt.
 */
fun handle(t: Throwable) = t.handle()

fun userMessage(t: Throwable) = t.userMessage()

fun developerMessage(t: Throwable) = t.developerMessage()
