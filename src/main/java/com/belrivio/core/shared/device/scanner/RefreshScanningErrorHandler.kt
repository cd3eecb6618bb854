/*
 * A singleton function object that hands any throwable it receives to the shared handle()
 * extension.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.exception.info.handle

internal object RefreshScanningErrorHandler : (Throwable) -> Unit {
    override fun invoke(exception: Throwable) {
        exception.handle()
    }
}
