package com.belrivio.core.shared.textprotocolapi.softwareupdate

import com.belrivio.core.shared.device.BELRIVIODevice

/** Plain-function form of [BELRIVIODevice.supportsMultiUpdate]. */
suspend fun supportsMultiUpdate(device: BELRIVIODevice): Boolean = device.supportsMultiUpdate()
