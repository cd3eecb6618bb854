/*
 * Builds a JSON description of one device by awaiting its version report and merging it with the
 * device's own JSON. Each version value is added under its own key only when that value is
 * non-null, and the device JSON is written last. The companion registers the factory with
 * WebActionParser and passes the request's device straight into the constructor.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class GetDeviceInfoAction(device: BELRIVIODevice?) : WebAction(
    name = NAME,
    null,
    device
) {
    /**
     * performInternalAction dereferences device with !!, so running this action without a device
     * ends in a NullPointerException.
     */
    override val needsDevice: Boolean
        get() = true

    companion object : WebAction.IWebActionFactory<GetDeviceInfoAction> {
        const val NAME: String = "GetDeviceInfo"

        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): GetDeviceInfoAction {
            return GetDeviceInfoAction(device)
        }

        override fun name(): String {
            return NAME
        }
    }

    override suspend fun performInternalAction(): Map<String, JsonElement> {
        // If the device or its api is null, versions stays null and the result holds only the
        // address and the device JSON.
        val versions: DeviceVersions? = device?.api?.getDeviceVersions()?.await()

        return mutableMapOf<String, JsonElement>().apply {
            put("address", JsonPrimitive(device!!.address.toString()))

            // Missing versions are left out rather than written as JSON null. Some keys are
            // renamed on output, for example loaderVersion becomes "bootloaderVersion" and
            // bleAppVersion becomes "bleScriptVersion".
            versions?.hardwareVersion?.let {
                put("hardwareVersion", JsonPrimitive(it.toString()))
            }
            versions?.firmwareVersion?.let {
                put("firmwareVersion", JsonPrimitive(it.toString()))
            }
            versions?.loaderVersion?.let {
                put("bootloaderVersion", JsonPrimitive(it.toString()))
            }
            versions?.protocolVersion?.let {
                put("protocolVersion", JsonPrimitive(it.toString()))
            }
            versions?.imagerVersion?.let {
                put("imagerFirmwareVersion", JsonPrimitive(it.toString()))
            }
            versions?.bleFwVersion?.let {
                put("bleFirmwareVersion", JsonPrimitive(it.toString()))
            }
            versions?.bleAppVersion?.let {
                put("bleScriptVersion", JsonPrimitive(it.toString()))
            }
            versions?.touchControllerVersion?.let {
                put("touchFirmwareVersion", JsonPrimitive(it.toString()))
            }

            // These entries are written after the version keys, so a key from toJson with the same
            // name, such as "address", replaces the value already put there.
            device!!.toJson().entries.forEach { (k, v) -> put(k, v) }
        }
    }
}
