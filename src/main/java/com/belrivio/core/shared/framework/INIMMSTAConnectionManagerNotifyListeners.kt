package com.belrivio.core.shared.framework

/**
 * Creates a snapshot copy of the listener list
 */
internal fun <T : Any> copyNotifiedListeners(
    listeners: List<T?>
): List<T?> = listeners.toList()
