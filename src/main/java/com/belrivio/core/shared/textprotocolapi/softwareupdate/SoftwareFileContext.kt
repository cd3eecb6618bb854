package com.belrivio.core.shared.textprotocolapi.softwareupdate

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.util.Version

suspend fun BELRIVIODevice.supportsMultiUpdate(): Boolean {
    // Suspends until the device reports its versions; protocol versions below 0.13 give false.
    return api.getDeviceVersions().await().protocolVersion >= Version("0.13")
}
