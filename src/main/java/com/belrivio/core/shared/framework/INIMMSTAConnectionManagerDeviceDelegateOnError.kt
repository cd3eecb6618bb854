/*
 * Offers an error, with a device that may be null, to each handler it is invoked with and records
 * in a shared flag whether any returned true.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import kotlin.jvm.internal.Ref

internal class INIMMSTAConnectionManagerDeviceDelegateOnError(
    private val handled: Ref.BooleanRef,
    private val device: BELRIVIODevice?,
    private val throwable: Throwable
) : (BELRIVIOEventHandler) -> Unit {
    override fun invoke(handler: BELRIVIOEventHandler) {
        // Because || short-circuits, once the flag is true, later handlers' onError is not called
        // at all.
        handled.element = handled.element || handler.onError(device, throwable)
    }
}
