/*
 * Builds the JSON event messages sent to clients, each a kotlinx JsonObject in one envelope:
 * "type" is always "EVENT", then an "event" object holding a "name" and usually a "data" object.
 * Device events add a top-level "device" key holding the device address as text; socket and
 * connect-found events leave it out. The functions are stateless and can be called in any order.
 * The only shared state is the read-only list of compatible device names, used by
 * parseDeviceUpdate. Two functions may not return a message: parseDeviceUpdate can return null and
 * createDeviceFoundEvent can throw.
 */
package com.belrivio.core.shared.webserver

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.settings.ConfigurationBundle
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.soywiz.krypto.encoding.Base64
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object WebEventParser {
    /**
     * Matched by exact string equality against the scanned device name, so a name that differs in
     * spacing or case is filtered out by parseDeviceUpdate.
     */
    private val compatibleDevices: List<String> = listOf("HS 50")

    /**
     * Parse the connect
     */

    fun parseDidSocketConnect(
        currentConnectionCount: Int,
        availableCustomConfiguration: ConfigurationBundle? = null
    ): JsonObject {
        // No "device" key here, because the event concerns the socket, not a device. The
        // connection count is passed in as it stands; nothing here counts connections.
        return buildJsonObject {
            put("type", "EVENT")
            putJsonObject("event") {
                put("name", "SocketConnect")
                putJsonObject("data") {
                    put("currentConnectionCount", currentConnectionCount)
                    // A missing configuration is written as an explicit JSON null, so the
                    // "availableCustomConfiguration" key is present in every SocketConnect
                    // message.
                    put("availableCustomConfiguration", availableCustomConfiguration?.toJson() ?: JsonNull)
                }
            }
        }
    }

    fun parseDidSocketDisconnect(
        currentConnectionCount: Int
    ): JsonObject {
        // Same envelope as SocketConnect but without the configuration field.
        return buildJsonObject {
            put("type", "EVENT")
            putJsonObject("event") {
                put("name", "SocketDisconnect")
                putJsonObject("data") {
                    put("currentConnectionCount", currentConnectionCount)
                }
            }
        }
    }

    /**
     * Parse the touch event
     */
    fun parseDidTouch(
        device: BELRIVIODevice,
        x: Double,
        y: Double
    ): JsonObject {
        // The coordinates are written as JSON numbers exactly as received, with no scaling or
        // range check.
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "TouchEvent")
                putJsonObject("data") {
                    put("x", x)
                    put("y", y)
                }
            }
        }
    }

    /**
     * Parse the click on a button
     */
    fun parseDidClickButton(
        device: BELRIVIODevice,
        sender: Button?
    ): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "ButtonEvent")
                putJsonObject("data") {
                    // With a null sender, both "value" and "name" are still written, each as JSON
                    // null, so clients always see the two keys.
                    put("value", sender?.value)
                    put("name", sender?.name)
                }
            }
        }
    }

    /**
     * Parse the change in battery level
     */
    fun parseBatteryLevelChanged(
        device: BELRIVIODevice,
        newBatteryLevel: Int
    ): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "BatteryLevelChanged")
                putJsonObject("data") {
                    // The level is passed in by the caller rather than read from the device,
                    // unlike the charging events further down.
                    put("batteryLevel", newBatteryLevel)
                }
            }
        }
    }

    /**
     * Parse a disconnect from the device
     */
    fun parseDidDisconnect(
        device: BELRIVIODevice,
        reason: BluetoothDisconnectedException.Reason
    ): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "DisconnectEvent")
                putJsonObject("data") {
                    // The reason goes out as its toString text, so clients depend on that text
                    // form.
                    put("reason", reason.toString())
                }
            }
        }
    }

    /**
     * Parse a successful scan
     */
    fun parseDidScanBarcode(
        device: BELRIVIODevice,
        barcode: Barcode,
        event: ScanEvent
    ): JsonObject {
        // The barcode appears in three forms: the parsed barcode's text, the raw bytes of the scan
        // event's encoded barcode, and the event's original barcode text.
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "ScanEvent")
                putJsonObject("data") {
                    put("barcode", barcode.toString())
                    // The raw bytes are Base64-encoded so that bytes which are not valid text
                    // still survive the JSON string.
                    put("barcodeBytes", Base64.encode( event.encodedBarcode.byteArray))
                    put("originalBarcode", event.originalBarcode.toString())
                }
            }
        }
    }

    /**
     * Connect AND init successful
     */
    fun parseConnectAndInit(device: BELRIVIODevice, event: String = "ConnectEvent"): JsonObject {
        // The event name is a parameter so the same payload can be reused;
        // createStartConnectingEvent passes "DidStartConnecting".
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", event)
                // "data" is the device's own JSON, put in directly instead of being built field by
                // field as in the other events.
                put("data", device.toJson())
            }
        }
    }

    /**
     * Start charging
     */
    fun parseStartCharging(device: BELRIVIODevice): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "StartChargingEvent")
                putJsonObject("data") {
                    // The battery level is read from the device when this is called. StopCharging
                    // below differs only in its event name.
                    put("batteryLevel", device.batteryLevel)
                }
            }
        }
    }

    /**
     * Stop charging
     */
    fun parseStopCharging(device: BELRIVIODevice): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "StopChargingEvent")
                putJsonObject("data") {
                    put("batteryLevel", device.batteryLevel)
                }
            }
        }
    }

    /**
     * The code parameter is typed Any and checked at runtime. A connection code goes under
     * "connectionCode" and a MAC address under "address".
     */
    fun createDeviceFoundEvent(code: Any): JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            putJsonObject("event") {
                put("name", "ConnectDeviceFound")
                putJsonObject("data") {
                    // Any other type throws InvalidArgumentException from inside the builder, so
                    // no message is returned.
                    when (code) {
                        is HS50ConnectionCode -> put("connectionCode", code.toString())
                        is BluetoothDeviceMacAddress -> put("address", code.toString())
                        else -> throw InvalidArgumentException("code must be mac address or connect code")
                    }
                }
            }
        }
    }

    fun createStartConnectingEvent(device: BELRIVIODevice): JsonObject {
        return parseConnectAndInit(device, "DidStartConnecting")
    }

    fun parseDeviceUpdate(
        scanResult: BELRIVIODeviceScannerListener.SearchScanResult,
        action: INIMMSTAConnectionManager.DeviceListUpdateAction
    ): JsonObject? {
        // Devices whose name is not in compatibleDevices produce null, and callers must handle
        // that.
        return if (compatibleDevices.contains(scanResult.deviceName)) {
            // ADD and UPDATE both become "DeviceFound", so clients cannot tell a new device from a
            // refreshed one. For example, "HS 50" with REMOVE gives "DeviceRemoved". The else
            // branch returns null from the whole function for any other action.
            val actionName = when (action) {
                INIMMSTAConnectionManager.DeviceListUpdateAction.ADD -> "DeviceFound"
                INIMMSTAConnectionManager.DeviceListUpdateAction.UPDATE -> "DeviceFound"
                INIMMSTAConnectionManager.DeviceListUpdateAction.REMOVE -> "DeviceRemoved"
                else -> return null
            }

            buildJsonObject {
                put("type", "EVENT")
                // The top-level "device" is the scanned address, since no BELRIVIODevice exists
                // yet at this point.
                put("device", scanResult.address.toString())
                putJsonObject("event") {
                    put("name", actionName)
                    putJsonObject("data") {
                        put("deviceName", scanResult.deviceName)
                        put("isConnectable", scanResult.isConnectable)
                        put("rssi", scanResult.rssi)
                        // The connection code and time found are sent as their toString text.
                        put("connectionCode", scanResult.connectionCode.toString())
                        put("timeFound", scanResult.timeFound.toString())
                    }
                }
            }
        } else {
            null
        }
    }

    fun parseTriggerEvents(
        device: BELRIVIODevice,
        event: Event
    ): JsonObject {
        // Trigger events carry only the event's name and have no "data" object.
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", event.eventName)
            }
        }
    }

    /**
     * Parse a software update progress event.
     *
     * @param progress The progress information for the software update.
     */
    fun parseSoftwareUpdateProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) : JsonObject {
        return buildJsonObject {
            put("type", "EVENT")
            put("device", device.address.toString())
            putJsonObject("event") {
                put("name", "SoftwareUpdateProgress")
                // JsonObject(...) wraps the map returned by progress.toJson(), so the progress
                // fields become the "data" object as they are.
                put("data", JsonObject(progress.toJson()))
            }
        }
    }
}
