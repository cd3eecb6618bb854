/*
 * Function object that prunes a handler reference list, dropping every entry for one handler along
 * with any already-cleared references.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class StopReceivingEventsFilter(
    private val eventHandler: BELRIVIOEventHandler
) : (MutableList<NimWeakReference<BELRIVIOEventHandler>>) -> Boolean {
    /**
     * Returns true only when at least one entry was removed.
     */
    override fun invoke(references: MutableList<NimWeakReference<BELRIVIOEventHandler>>): Boolean =
        references.removeAll { weakReference ->
            weakReference.get() == null || weakReference.get() === eventHandler
        }
}
