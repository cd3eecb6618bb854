/*
 * Passes each throwable it is invoked with to the shared handle routine.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.exception.info.handle

internal object AddJobErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        handle(throwable)
    }
}
