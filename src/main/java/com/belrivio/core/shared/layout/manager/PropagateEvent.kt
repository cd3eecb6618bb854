/*
 * Forwards events and errors from a LayoutManager to its layoutSendDelegate, doing nothing when no
 * delegate is set.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.textprotocol.event.Event

internal suspend fun LayoutManager.propagateEvent(event: Event) {
    layoutSendDelegate?.onEvent(event)
}

private fun LayoutManager.propagateError(error: Throwable) {
    layoutSendDelegate?.onError(error)
}
