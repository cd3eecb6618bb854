/*
 * Handles the web action that applies a layout to a device. It takes the layout string and an
 * optional map of string values from the request JSON. It calls setLayout while holding the device
 * mutex, then awaits the returned task after releasing the lock. The companion object registers
 * the action with WebActionParser and serves as its factory.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SetLayoutAction(dataJson: JsonObject?, device: BELRIVIODevice?):
    WebAction(NAME, dataJson, device) {

    override val needsDevice = true
    override val needsMutex = false

    override suspend fun performInternalAction(): Map<String, JsonElement>? {

        // Turns escaped quotes back into plain ones, so the content {\"a\":1} becomes {"a":1}.
        val layout = dataJson?.get("layout")?.jsonPrimitive?.content?.replace("\\\"", "\"")
        // Each value must be a JSON primitive and is kept as its text, so {"n":3} maps "n" to "3";
        // an absent layoutData gives an empty map.
        val layoutData = dataJson?.get("layoutData")?.jsonObject?.entries?.map{Pair(it.key, it.value.jsonPrimitive.content)}?.toMap() ?: HashMap<String, String>()

        // Without a layout string the action does nothing and still succeeds.
        if (layout != null) {
            device?.apply {
                // only the layout call is guarded; awaiting the result happens outside the lock
                val mutex = getMutexForDevice()
                mutex.lock()
                // The try expression yields the task, and the finally releases the mutex even when
                // setLayout throws.
                val task = try {
                    setLayout(layout, layoutData)
                } finally {
                    mutex.unlock()
                }

                task.await()
            }
        }

        return null
    }

    companion object : WebAction.IWebActionFactory<SetLayoutAction> {

        const val NAME = "SetLayout"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): SetLayoutAction {
            return SetLayoutAction(dataJson, device)
        }

        override fun name() = "SetLayout"
    }
}
