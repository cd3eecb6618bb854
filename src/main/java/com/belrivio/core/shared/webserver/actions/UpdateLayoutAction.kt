/*
 * Handles the "UpdateLayout" web request by turning the request's layoutData object into a string
 * map and handing it to the device's setScreenInfoAsync. The companion registers itself with
 * WebActionParser when it is initialized, and its factory builds the action from the request JSON
 * and the device. Only a device is required, and the action returns no data.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UpdateLayoutAction(dataJson: JsonObject?, device: BELRIVIODevice?) :
    WebAction(NAME, dataJson, device) {

    companion object : IWebActionFactory<UpdateLayoutAction> {
        const val NAME = "UpdateLayout"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): UpdateLayoutAction {
            return UpdateLayoutAction(dataJson, device)
        }

        override fun name(): String {
            return NAME
        }
    }

    override val needsDevice: Boolean = true
    /**
     * Must stay false because performInternalAction locks the same per-device Mutex itself, and a
     * kotlinx Mutex is not reentrant, so a lock already held by performAction would suspend
     * withLock forever.
     */
    override val needsMutex: Boolean = false

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // Each value is flattened to its string content, so {"w":1} becomes "w" to "1". A nested
        // object or array, or a layoutData that is not an object, throws, and performAction
        // reports it as an error response. A missing layoutData silently skips the update.
        val parameters = dataJson?.get("layoutData")?.jsonObject?.mapValues { it.value.jsonPrimitive.content }
        if (parameters != null && device != null) {
            val mutex = getMutexForDevice()
            // Only the call is guarded; the returned task is awaited after the lock is released
            val task = mutex.withLock {
                device.setScreenInfoAsync(parameters)
            }
            task.await()
        }

        return null
    }
}
