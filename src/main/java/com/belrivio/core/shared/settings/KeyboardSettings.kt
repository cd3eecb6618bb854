/*
 * Holds serializable keyboard-output settings; every property has a default, so JSON that omits a
 * field still decodes, with standard scan encoding and zero delays.
 */
package com.belrivio.core.shared.settings

import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import kotlinx.serialization.Serializable

@Serializable
data class KeyboardSettings(
    val useVirtualKeycodes: Boolean = false,
    val defaultBarcodeEncoding: BELRIVIOEncoding = ScanEvent.STANDARD_ENCODING,
    val keyInsertDelay: Int = 0,
    val barcodeInsertDelay: Int = 0,
    val keyUpDelay: Int = 0,
)
