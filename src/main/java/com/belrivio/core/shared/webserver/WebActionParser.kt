/*
 * Turns JSON web requests into device actions and returns each result as a JSON string.
 * parseAndExecute finds the target device and waits for its pending connection. It then calls
 * parseWebAction, which reads the action's name and data and passes them to
 * constructWebActionClass. That method picks a factory from the shared actions set, which only
 * registerAction fills, and builds the action. The action's awaited response, or any error, is
 * wrapped by getResponseJsonString. The companion's init block touches each action companion
 * before any lookup can happen, and isCompatible checks a client version against the entry for
 * API_VERSION.
 */
package com.belrivio.core.shared.webserver

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.webserver.actions.BluetoothCompatibilityAction
import com.belrivio.core.shared.webserver.actions.CancelAllConnectAction
import com.belrivio.core.shared.webserver.actions.CancelConnectAction
import com.belrivio.core.shared.webserver.actions.CancelSearchAction
import com.belrivio.core.shared.webserver.actions.CheckCompatibilityAction
import com.belrivio.core.shared.webserver.actions.CheckForDongleUpdateAction
import com.belrivio.core.shared.webserver.actions.CompatibilityIssuesAction
import com.belrivio.core.shared.webserver.actions.ConnectToAddressAction
import com.belrivio.core.shared.webserver.actions.ConnectToConnectionCodeAction
import com.belrivio.core.shared.webserver.actions.DisconnectAction
import com.belrivio.core.shared.webserver.actions.DisplayConnectActivityAction
import com.belrivio.core.shared.webserver.actions.ExportLogAction
import com.belrivio.core.shared.webserver.actions.GetConnectedDevicesAction
import com.belrivio.core.shared.webserver.actions.GetConnectionCodeAction
import com.belrivio.core.shared.webserver.actions.GetDeviceInfoAction
import com.belrivio.core.shared.webserver.actions.IsConnectedAction
import com.belrivio.core.shared.webserver.actions.PerformSoftwareUpdateAction
import com.belrivio.core.shared.webserver.actions.PressKeysAction
import com.belrivio.core.shared.webserver.actions.SearchForBelrivioDevicesAction
import com.belrivio.core.shared.webserver.actions.SetDecoderBoardSettingsAction
import com.belrivio.core.shared.webserver.actions.SetDeviceSettingsAction
import com.belrivio.core.shared.webserver.actions.SetLEDColorAction
import com.belrivio.core.shared.webserver.actions.SetLayoutAction
import com.belrivio.core.shared.webserver.actions.SetLayoutForAction
import com.belrivio.core.shared.webserver.actions.TriggerBeeperBurstAction
import com.belrivio.core.shared.webserver.actions.TriggerBurstsAction
import com.belrivio.core.shared.webserver.actions.TriggerLEDBurstAction
import com.belrivio.core.shared.webserver.actions.TriggerSosAction
import com.belrivio.core.shared.webserver.actions.TriggerVibratorBurstAction
import com.belrivio.core.shared.webserver.actions.UpdateKeyboardSettingsAction
import com.belrivio.core.shared.webserver.actions.UpdateLayoutAction
import com.belrivio.core.shared.webserver.actions.ValidateSoftwareUpdateAction
import com.belrivio.core.shared.webserver.actions.WebAction
import com.belrivio.core.shared.webserver.exception.WebDeviceException
import com.belrivio.core.shared.webserver.exception.WebMessageFormatException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WebActionParser {
    companion object {
        private val TAG = this::class.simpleName!!
        private val logger = Platform.logInterface

        /**
         * This is the key isCompatible looks up in COMPATIBILITY_MAP, so changing it changes which
         * client versions are accepted.
         */
        const val API_VERSION = "2.0"
        var securityToken = ""

        /**
         * Maps an API version to the client versions it accepts; isCompatible reads only the entry
         * keyed by API_VERSION.
         */
        private val COMPATIBILITY_MAP = hashMapOf(
            "1.0" to listOf("1.0", "1.1", "1.2", "1.3"),
            "1.1" to listOf("1.0", "1.1", "1.2", "1.3"),
            "1.2" to listOf("1.0", "1.1", "1.2", "1.3"),
            "1.3" to listOf("1.0", "1.1", "1.2", "1.3"),
            "2.0" to listOf("2.0")
        )

        /**
         * Logs only when both "level" and "message" are present and not JSON null; a level outside
         * the four exact uppercase strings, such as "info" or "TRACE", matches no branch and is
         * dropped silently.
         */
        fun logFromRequest(tag: String, json: JsonObject) {
            val level = json["level"]?.jsonPrimitive?.contentOrNull
            val message = json["message"]?.jsonPrimitive?.contentOrNull
            if (level != null && message != null) {
                when (level) {
                    "INFO" -> { logger.i(tag, message) }
                    "WARN" -> { logger.w(tag, message) }
                    "DEBUG" -> { logger.d(tag, message) }
                    "ERROR" -> { logger.e(tag, message) }
                }
            }
        }

        /**
         * The returned Task resolves to a reply string even when the request fails, because every
         * Throwable is caught and turned into an error reply.
         */
        fun parseAndExecute(connectionManager: INIMMSTAConnectionManager?,
                            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                            json: JsonObject,
                            isDeviceRequest: Boolean = true): Task<String> {
            return Task {
                // These are declared outside the try so the catch block can echo them; if the
                // failure comes before they are read, the reply has no id and an empty device.
                var id: Int? = null
                var deviceAddress = ""
                try {
                    id = json["id"]?.jsonPrimitive?.intOrNull
                    var device: BELRIVIODevice? = null
                    if (isDeviceRequest) {
                        deviceAddress = json["device"]?.jsonPrimitive?.content.orEmpty()
                        // A given address must match a managed device or a WebDeviceException is
                        // thrown, also when connectionManager is null; a blank address instead
                        // takes the first connected device, which may be null.
                        if (deviceAddress.isNotBlank()) {
                            device = connectionManager?.currentDevices?.managedDevices?.firstOrNull {
                                it.address == BluetoothDeviceMacAddress(deviceAddress)
                            } ?: throw WebDeviceException("No device with address $deviceAddress is connected.")
                        } else {
                            device = connectionManager?.currentDevices?.connectedDevices?.firstOrNull()
                        }
                    }
                    // Suspends until the chosen device's connect task finishes, so the action does
                    // not start during connection setup; with no device, or no connect task,
                    // nothing is awaited.
                    device?.connectTask?.await()
                    val action = parseWebAction(json, connectionManager, deviceListUpdateDelegate, device)
                    logger.d(TAG, "Perform action $action")
                    val response = action.performAction().await()
                    // isDeviceRequest is not passed on here, so the default true applies and the
                    // reply always has a "device" field, which is empty when no address was read.
                    getResponseJsonString(id, deviceAddress, response)
                } catch (t: Throwable) {
                    // Malformed JSON, unknown action names, missing devices and failures inside
                    // the action all end here under the same "GENERAL ERROR" label.
                    val failedResponse = WebActionResponse.getErrorResponse("GENERAL ERROR", t)
                    getResponseJsonString(id, deviceAddress, failedResponse)
                }
            }
        }

        @Throws
        internal fun parseWebAction(json: JsonObject,
                                    connectionManager: INIMMSTAConnectionManager?,
                                    deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
                                    device: BELRIVIODevice?
        ): WebAction {
            // "action" must be a JSON object; jsonObject throws if it is a primitive or an array,
            // and that error reaches the catch in parseAndExecute.
            val actionJson = json["action"]?.jsonObject ?: throw WebMessageFormatException(
                message = "No action provided",
                cause = Exception("No action provided")
            )
            val name = actionJson["name"]?.jsonPrimitive?.content
            // "data" is optional; when it is absent the factory gets null and must handle that
            // itself.
            val data = actionJson["data"]?.jsonObject
            if (name == null) throw WebMessageFormatException(
                message = "Name of action missing",
                cause = Exception("Name of action missing: $actionJson")
            )
            return constructWebActionClass(
                name = name,
                deviceListUpdateDelegate = deviceListUpdateDelegate,
                dataJson = data,
                device = device,
                connectionManager = connectionManager
            )
        }

        /**
         * For id 7, address "" and a device request, the output is
         * {"type":"ACTION","id":7,"device":"","action":…}, where the last value comes from
         * response.toJson(); a null id leaves out the "id" key.
         */
        internal fun getResponseJsonString(id: Int?, deviceAddress: String, response: WebActionResponse, isDeviceRequest: Boolean = true): String {
            val resultJson = kotlinx.serialization.json.buildJsonObject {
                put("type", "ACTION")
                if (id != null) { put("id", id) }
                if (isDeviceRequest) { put("device", deviceAddress) }
                put("action", response.toJson())
            }
            return resultJson.toString()
        }

        /**
         * Lookup depends on this set being filled first; the contains check relies on factory
         * equality, so the same factory registered twice is kept once.
         */
        private val actions: HashSet<WebAction.IWebActionFactory<*>> = hashSetOf<WebAction.IWebActionFactory<*>>()
        fun registerAction(actionFactory: WebAction.IWebActionFactory<*>) {
            if (!actions.contains(actionFactory))
                actions.add(actionFactory)
        }

        // Reference each action's companion object so that it gets initialized.
        init {
            // Runs once, when the WebActionParser companion is first initialized, which happens
            // before parseAndExecute or parseWebAction can execute; an action class left off this
            // list is not referenced here, and unless something else loads it its name fails
            // lookup with the "not found" exception.
            CancelAllConnectAction.Companion
            CancelConnectAction.Companion
            CancelSearchAction.Companion
            CheckCompatibilityAction.Companion
            CompatibilityIssuesAction.Companion
            ConnectToAddressAction.Companion
            ConnectToConnectionCodeAction.Companion
            DisconnectAction.Companion
            DisplayConnectActivityAction.Companion
            ExportLogAction.Companion
            GetConnectedDevicesAction.Companion
            GetDeviceInfoAction.Companion
            GetConnectionCodeAction.Companion
            IsConnectedAction.Companion
            SearchForBelrivioDevicesAction.Companion
            SetLayoutAction.Companion
            SetLayoutForAction.Companion
            SetLEDColorAction.Companion
            TriggerBeeperBurstAction.Companion
            TriggerLEDBurstAction.Companion
            TriggerBurstsAction.Companion
            TriggerSosAction.Companion
            TriggerVibratorBurstAction.Companion
            UpdateLayoutAction.Companion
            PressKeysAction.Companion
            UpdateKeyboardSettingsAction.Companion
            SetDecoderBoardSettingsAction.Companion
            SetDeviceSettingsAction.Companion

            BluetoothCompatibilityAction.Companion
            ValidateSoftwareUpdateAction.Companion
            PerformSoftwareUpdateAction.Companion
            CheckForDongleUpdateAction.Companion
        }

        /**
         * Finds the registered action factory whose name matches the given name (ignoring case) and creates the action with it. Throws if no such factory is registered.
         */
        @Throws
        private fun constructWebActionClass(name: String, deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate, dataJson: JsonObject?, device: BELRIVIODevice?, connectionManager: INIMMSTAConnectionManager?): WebAction {
            // The match is case-insensitive, so if a factory's name() returned "Disconnect", a
            // request named "DISCONNECT" would pick it; if two factories' names differ only in
            // case, which one is found depends on HashSet iteration order.
            return actions.find { it.name().equals(name, ignoreCase = true) }?.factory(deviceListUpdateDelegate, dataJson, device, connectionManager) ?: throw Exception("WebAction \"$name\" was not found. Is it registered?")
        }

        /**
         * With API_VERSION "2.0", isCompatible("2.0") is true while isCompatible("1.3") is false,
         * because only the "2.0" entry is consulted; a missing entry would also give false.
         */
        fun isCompatible(version: String): Boolean {
            return COMPATIBILITY_MAP[API_VERSION]?.contains(version) ?: false
        }
    }
}
