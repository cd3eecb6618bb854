/*
 * Lists update kinds, each with a start address, a support flag and a package number size; only
 * Unknown is unsupported.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

enum class SoftwareUpdateType(
    val hexStart: Int = 0x00000000,
    val isSupported: Boolean = true,
    val packageNumberSize: Int = 4
) {
    FirmwareDecoder(),
    FirmwareMCU(0x0800C000),
    Bootloader(0x08000000),
    ScriptBLE(),
    LargeDecoderFW(packageNumberSize = 8),
    Release(),
    FirmwareTouch,
    Unknown(isSupported = false);
}
