package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class UnregisterReferenceAction(
    private val manager: INIMMSTAConnectionManager,
    private val reference: NimWeakReference<BELRIVIOEventHandler>
) : () -> Unit {

    override fun invoke() {
        // Under the listeners lock, this removes the given reference from the list.
        manager.listeners.updateBlocking { it.toMutableList().apply(ReferenceRemover(reference)) }
    }
}
