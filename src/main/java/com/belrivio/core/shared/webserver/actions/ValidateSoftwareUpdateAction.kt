/*
 * Checks a software update file on local storage against the connected device and returns the
 * update's info as a JSON map. Control runs through a security-token check, a lookup of the file
 * path, and an existence check via korio's localVfs. The device's software update manager then
 * builds a send factory whose updateInfo is awaited and serialized. Each failed check throws, and
 * performAction turns the exception into an error response.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidMessageValueException
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import com.soywiz.korio.file.std.localVfs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ValidateSoftwareUpdateAction(device: BELRIVIODevice?, dataJson: JsonObject?) :
    WebAction(NAME, dataJson, device) {

    companion object : IWebActionFactory<ValidateSoftwareUpdateAction> {
        const val NAME = "ValidateSoftwareUpdate"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): ValidateSoftwareUpdateAction {
            // The constructor takes the device before dataJson, so the arguments are passed in
            // that order here.
            return ValidateSoftwareUpdateAction(device, dataJson)
        }

        override fun name(): String {
            return NAME
        }
    }

    override val needsDevice: Boolean = true
    /**
     * No device mutex is held while the file is read and the update info is awaited.
     */
    override val needsMutex: Boolean = false

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // Validate security token
        val token = dataJson?.get("securityToken")?.jsonPrimitive?.content
        // A missing field compares as null, so the check passes only when the value equals
        // WebActionParser.securityToken exactly.
        if (token != WebActionParser.securityToken)
            throw WebInvalidStateException("Incorrect or missing security token!")

        // The path is used exactly as sent. A value that is not a JSON primitive throws from
        // jsonPrimitive.
        val filePath = dataJson?.get("file")?.jsonPrimitive?.content
            ?: throw WebInvalidMessageValueException("file field missing")

        val file = localVfs(filePath)
        if (!file.exists()) {
            throw WebInvalidMessageValueException("file does not exist")
        }

        // Any null along this chain, including a device that is not a BELRIVIODeviceImpl, yields an
        // empty map rather than an error.
        val softwareSendFactory = (device as? BELRIVIODeviceImpl)?.softwareUpdateManager?.createSoftwareSendFactory(file)?.await()
        // The JSON object's entries are copied into a plain map. When no info is produced, an
        // empty map is returned, which goes out as a data response rather than an error.
        return softwareSendFactory?.updateInfo?.await()?.toJson()?.map { it.toPair() }?.toMap() ?: emptyMap()
    }
}
