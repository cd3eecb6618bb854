package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.exception.info.isIgnorable
import com.belrivio.core.shared.promise.Task

internal fun LayoutManager.RenderCycleHandler.onUpdateCompleted(it: Task<Unit>) {
    try {
        // Reading the result rethrows the task's failure; a successful task does nothing here.
        it.result
    } catch ( error: Throwable ) {
        // only errors that are not ignorable are passed on to the delegate
        if ( !error.isIgnorable() ) {
            layoutManager.layoutSendDelegate?.onError( error )
        }
    }
}
