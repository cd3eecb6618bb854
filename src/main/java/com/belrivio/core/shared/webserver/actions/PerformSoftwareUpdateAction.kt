/*
 * Sends a software update file to the request's device. It first checks the request's security
 * token against WebActionParser.securityToken. It then resolves the "file" path on the local
 * filesystem and builds a send context from the device's software update manager. It matches the
 * requested component names against the release's update components and awaits the send. Each
 * validation step throws before any later step runs, so a bad token stops the action before the
 * file is looked up.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidMessageValueException
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import com.soywiz.korio.file.std.localVfs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class PerformSoftwareUpdateAction(
    device: BELRIVIODevice?,
    dataJson: JsonObject?,
) : WebAction(
    name = NAME,
    dataJson,
    device
) {
    override val needsDevice: Boolean
        get() = true

    override val needsMutex: Boolean
        get() {
            return false
        }

    companion object : WebAction.IWebActionFactory<PerformSoftwareUpdateAction> {
        const val NAME: String = "PerformSoftwareUpdate"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): PerformSoftwareUpdateAction {
            return PerformSoftwareUpdateAction(
                device,
                dataJson
            )
        }

        override fun name(): String {
            return NAME
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement> {
        // A missing field gives null. A field that is not a JSON primitive makes jsonPrimitive
        // throw IllegalArgumentException.
        val securityToken: String? = dataJson?.get("securityToken")?.run {
            jsonPrimitive.content
        }

        // The values are compared as strings, and this check runs before the file is touched.
        if (securityToken != WebActionParser.securityToken) {
            throw WebInvalidStateException("Incorrect or missing security token!")
        }

        // The path must be a JSON primitive; if the field is absent, the action fails with
        // WebInvalidMessageValueException.
        val filePath = dataJson?.get("file")?.jsonPrimitive?.content
            ?: throw WebInvalidMessageValueException("file field missing")

        // The path is taken as given on the local filesystem, and exists() is checked by
        // suspending.
        val file = localVfs(filePath)

        if (!file.exists()) {
            throw WebInvalidMessageValueException("file does not exist")
        }

        // If device is not a BELRIVIODeviceImpl, context is null and the safe calls skip every
        // later step, including the send.
        val context = (device as? BELRIVIODeviceImpl)?.softwareUpdateManager?.createSoftwareSendFactory(file)?.await()

        // Only a ReleaseFileInfo provides updateComponents. For any other result, every selection
        // below maps to null.
        val releaseFileInfo = context?.updateInfo?.await()

        // Components may be selected either by name string or by an object with a "name" field
        val selectedComponentsInfo = dataJson
            ?.get("selectedComponents")
            ?.jsonArray
            ?.map { selectedJson ->
                (releaseFileInfo as? ReleaseFileInfo)?.updateComponents?.firstOrNull {
                    // An object entry matches when its "name" string equals the component name;
                    // for example {"name":"fw"} picks the component named "fw".
                    if (selectedJson is JsonObject) {
                        selectedJson["name"].run { this?.jsonPrimitive?.contentOrNull } == it.name
                    } else {
                        // A bare string matches by name. Other element types never match, and
                        // unmatched entries become null, which filterIsInstance then drops. For
                        // example, ["fw","nope"] yields only the "fw" component.
                        selectedJson is JsonPrimitive && it.name == selectedJson.jsonPrimitive.contentOrNull
                    }
                }
            }?.filterIsInstance<FileInfo>()

        // If "selectedComponents" is absent, null is passed to the send call. The send is awaited,
        // so the response is built only after it completes or throws.
        context?.sendToDeviceAsync(selectedComponentsInfo)?.await()

        // The status value is fixed, so errors reach the caller only as thrown exceptions.
        return mapOf(
            "status" to JsonPrimitive("ok")
        )
    }
}
