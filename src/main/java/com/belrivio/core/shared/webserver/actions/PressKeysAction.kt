package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.util.KeyboardApi
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidMessageValueException
import com.belrivio.core.shared.webserver.exception.WebMessageFormatException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.awt.Robot
import java.awt.event.KeyEvent

/**
 * Types {"keys": "<text>"} on the host's keyboard, one key press per character, with the
 * KeyboardApi delays (key_up_delay between press and release, key_insert_delay after each key).
 * Needs a desktop host (java.awt); elsewhere the action fails with the error response.
 */
class PressKeysAction(dataJson: JsonObject?) : WebAction(NAME, dataJson) {

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val keys = dataJson?.get("keys")?.jsonPrimitive?.contentOrNull
            ?: throw WebMessageFormatException("No keys given")
        val robot = Robot()
        for (char in keys) {
            // A shifted symbol is typed as its key on the US layout with shift held.
            val key = SHIFTED_SYMBOLS.indexOf(char).let { if (it < 0) char else SYMBOL_KEYS[it] }
            val keyCode = KeyEvent.getExtendedKeyCodeForChar(key.code)
            if (keyCode == KeyEvent.VK_UNDEFINED) throw WebInvalidMessageValueException("No key for '$char'")
            // Upper-case letters and shifted symbols are typed with shift held.
            val shift = char.isUpperCase() || key != char
            if (shift) robot.keyPress(KeyEvent.VK_SHIFT)
            robot.keyPress(keyCode)
            delay(KeyboardApi.key_up_delay.toLong())
            robot.keyRelease(keyCode)
            if (shift) robot.keyRelease(KeyEvent.VK_SHIFT)
            delay(KeyboardApi.key_insert_delay.toLong())
        }
        return null
    }

    companion object : WebAction.IWebActionFactory<PressKeysAction> {
        const val NAME = "PressKeys"
        private const val SHIFTED_SYMBOLS = "~!@#$%^&*()_+{}|:\"<>?"
        private const val SYMBOL_KEYS = "`1234567890-=[]\\;',./"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): PressKeysAction {
            return PressKeysAction(dataJson)
        }

        override fun name() = NAME
    }
}
