/*
 * Creates a new random connection code on each call and returns it in two forms: its barcode text,
 * and the string produced by the platform QR generator at 300 by 300 pixels. The companion object
 * registers itself with WebActionParser when it is initialized and builds instances without using
 * any request data, device or connection manager.
 */
package com.belrivio.core.shared.webserver.actions

import com.google.zxing.WriterException
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class GetConnectionCodeAction : WebAction(name = NAME) {
    companion object : WebAction.IWebActionFactory<GetConnectionCodeAction> {
        const val NAME: String = "GetConnectionCode"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): GetConnectionCodeAction {
            // Every factory argument is ignored, because the action reads nothing from the request
            // and needs no device.
            return GetConnectionCodeAction()
        }

        override fun name(): String {
            return NAME
        }
    }

    /**
     * WriterException is ZXing's encoding failure, and it can escape from the QR generation step.
     */
    @Throws(WriterException::class)
    override suspend fun performInternalAction(): Map<String, JsonElement> {
        // Nothing stores the code here, so the caller has to keep the returned text to use it
        // later.
        val connectionCode: HS50ConnectionCode = HS50ConnectionCode.random()

        val qrCodeImageDataStr: String = Platform.qrcode.base64QrCodePNGImage(
            connectionCode,
            width = 300,
            height = 300
        )

        // Both entries describe the same code, once as text and once as the QR image string.
        return mapOf(
            "connectionCode" to JsonPrimitive(connectionCode.barcodeText),
            "qrCodeImage" to JsonPrimitive(qrCodeImageDataStr),
        )
    }
}
