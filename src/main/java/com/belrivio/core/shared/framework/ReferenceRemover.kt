/*
 * Function object that deletes the weak reference it was built with from a list it is given.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.data.NimWeakReference
import com.belrivio.core.shared.device.BELRIVIOEventHandler

internal class ReferenceRemover constructor(
    private val reference: NimWeakReference<BELRIVIOEventHandler>
) : (MutableList<NimWeakReference<BELRIVIOEventHandler>>) -> Unit {

    override fun invoke(references: MutableList<NimWeakReference<BELRIVIOEventHandler>>) {
        // Removes only the first equal entry; a missing entry leaves the list unchanged.
        references.remove(reference)
    }
}
