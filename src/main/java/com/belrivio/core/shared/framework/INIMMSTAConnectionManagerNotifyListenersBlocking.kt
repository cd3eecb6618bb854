package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.info.handle

internal class INIMMSTAConnectionManagerNotifyListenersBlocking(
    private val errorHandler: BELRIVIOEventHandler,
    private val callback: (BELRIVIOEventHandler) -> Unit
) : (List<NimWeakReference<BELRIVIOEventHandler>>) -> Unit {
    /**
     * Runs the callback on every handler still alive; references whose handler was collected are
     * skipped silently. A handler's failure goes to [errorHandler] and the next handler is called.
     */
    override fun invoke(handlers: List<NimWeakReference<BELRIVIOEventHandler>>) {
        for (reference in handlers) {
            try {
                val handler = reference.get()
                if (handler != null) {
                    callback(handler)
                }
            } catch (ex: Throwable) {
                errorHandler.onError(null, ex)
                handle(ex)
            }
        }
    }
}
