package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class StartReceivingEventsFilter(
    private val eventHandler: BELRIVIOEventHandler,
    private val reference: NimWeakReference<BELRIVIOEventHandler>
) : (MutableList<NimWeakReference<BELRIVIOEventHandler>>) -> Unit {
    override fun invoke(references: MutableList<NimWeakReference<BELRIVIOEventHandler>>) {
        // Matches by identity on the current referent, so registering the same handler again
        // replaces its entry with this reference; cleared references stay in place.
        val existingReference = references.find { weakReference -> weakReference.get() === eventHandler }
        if (existingReference != null) {
            references.remove(existingReference)
        }
        references.add(reference)
    }
}
