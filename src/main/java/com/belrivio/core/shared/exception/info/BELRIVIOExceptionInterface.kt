/*
 * Lets an exception answer BELRIVIOExceptionInfo's queries itself; it counts as user-presentable
 * only when it supplies a user message.
 */
package com.belrivio.core.shared.exception.info

interface BELRIVIOExceptionInterface {
    fun isIgnorable(): Boolean = false
    fun isCritical(): Boolean = false
    fun optUserMessage(): String? = null // null means there is no user-facing message
    val message: String?
    fun isUserPresentable() = optUserMessage() != null
    fun developerMessage() = message ?: "${this::class.simpleName ?: ""}"
}
