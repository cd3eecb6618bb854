package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class INIMMSTAConnectionManagerNotifyListenersBlocking(
    private val callback: (BELRIVIOEventHandler) -> Unit
) : (List<NimWeakReference<BELRIVIOEventHandler>>) -> Unit {
    /**
     * Runs the callback on every handler still alive; references whose handler was collected are
     * skipped silently.
     */
    override fun invoke(handlers: List<NimWeakReference<BELRIVIOEventHandler>>) {
        for (reference in handlers) {
            val handler = reference.get()
            if (handler != null) {
                callback(handler)
            }
        }
    }
}
