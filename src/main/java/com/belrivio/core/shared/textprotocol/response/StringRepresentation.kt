package com.belrivio.core.shared.textprotocol.response

/**
 * Marks code that reads a response through its string representation.
 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class StringRepresentation
