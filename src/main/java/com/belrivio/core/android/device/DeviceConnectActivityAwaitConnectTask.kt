/*
 * Suspends until the device's connect task completes, then returns that same device; throws if
 * connectTask is null.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODevice

internal suspend fun awaitConnectTask(device: BELRIVIODevice): BELRIVIODevice {
    device.connectTask!!.await()
    return device
}
