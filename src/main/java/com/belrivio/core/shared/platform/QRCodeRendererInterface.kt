/*
 * Contract for rendering an HS50ConnectionCode at a given width and height into a String. zxing's
 * WriterException is declared for failures.
 */
package com.belrivio.core.shared.platform

import com.google.zxing.WriterException
import com.belrivio.core.shared.device.HS50ConnectionCode

interface QRCodeRendererInterface {
    @Throws(WriterException::class)
    fun base64QrCodePNGImage(connectionCode: HS50ConnectionCode, width: Int, height: Int): String
}
