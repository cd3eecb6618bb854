/*
 * Handles the web action that shows a layout on a device for a timeout. It reads timeout, layout
 * and optional layoutData from the request JSON, and rejects the request with a format exception
 * when timeout, layout or device is missing. Otherwise it calls setLayoutFor while holding the
 * mutex, then awaits the task outside it. The companion object registers the action with
 * WebActionParser and builds instances.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebMessageFormatException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class SetLayoutForAction(dataJson: JsonObject?, device: BELRIVIODevice?):
    WebAction(NAME, dataJson, device) {

    override val needsDevice = true
    override val needsMutex = false

    override suspend fun performInternalAction(): Map<String, JsonElement>? {

        // A timeout that is absent or not a whole number is null here and leads to the exception
        // below.
        val timeout = dataJson?.get("timeout")?.jsonPrimitive?.longOrNull
        // Escaped quotes are unescaped, so the content {\"a\":1} becomes {"a":1}.
        val layout = dataJson?.get("layout")?.jsonPrimitive?.content?.replace("\\\"", "\"")
        // Values are kept as the text of each primitive, and with no layoutData the map is empty.
        val layoutData = dataJson?.get("layoutData")?.jsonObject?.entries?.map{Pair(it.key, it.value.jsonPrimitive.content)}?.toMap() ?: HashMap()

        // A missing device raises the same exception as a missing layout or timeout, so the let
        // block below always runs.
        if (layout == null || timeout == null || device == null) {
            throw WebMessageFormatException("Layout or Timeout is null.")
        }

        device?.let {
            // only the layout call is guarded; awaiting the result happens outside the lock
            val mutex = getMutexForDevice()
            mutex.lock()
            // The finally releases the mutex even when setLayoutFor throws.
            val task = try {
                it.setLayoutFor(timeout, layout, layoutData)
            } finally {
                mutex.unlock()
            }
            task.await()
        }

        return null
    }

    companion object : WebAction.IWebActionFactory<SetLayoutForAction> {

        const val NAME = "SetLayoutFor"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SetLayoutForAction {
            return SetLayoutForAction(dataJson, device)
        }

        override fun name() = NAME
    }
}
