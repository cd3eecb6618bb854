/*
 * Reads or changes the connection manager's Bluetooth compatibility mode on request from the web
 * interface. Its companion registers the factory with WebActionParser when the companion is
 * initialised. The factory passes on only the JSON payload and the connection manager. Each call
 * performs the optional change first, then reports the resulting isActive and canChange values.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.bluetooth.BluetoothCompatibilityMode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class BluetoothCompatibilityAction: WebAction {
    companion object: WebAction.IWebActionFactory<BluetoothCompatibilityAction> {
        const val NAME: String = "BluetoothCompatibility"
        init {
            WebActionParser.registerAction(this)
        }

        override fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?,
        ): BluetoothCompatibilityAction {
            return BluetoothCompatibilityAction(dataJson, connectionManager)
        }

        override fun name(): String {
            return NAME
        }
    }

    private val connectionManager: INIMMSTAConnectionManager?

    constructor(dataJson: JsonObject?, connectionManager: INIMMSTAConnectionManager?) : super(NAME, dataJson, null) {
        this.connectionManager = connectionManager
    }

    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        // A missing key, or a value that is not a boolean, gives null; the action then only
        // reports the current state.
        val bluetoothCompatibilityModeActive = dataJson?.get("bluetoothCompatibilityModeActive")?.jsonPrimitive?.booleanOrNull
        bluetoothCompatibilityModeActive?.let {
            // The check is against false, so a null mode or manager does not raise the error. Only
            // a mode that explicitly reports canChange false blocks the change.
            if(connectionManager?.bluetoothCompatibilityMode?.canChange == false) {
                throw WebInvalidStateException("Cannot change bluetoothCompatibilityMode as current value cannot be changed")
            }
            // true maps to ACTIVATED and false maps to DISABLED.
            connectionManager?.bluetoothCompatibilityMode = if(it) { BluetoothCompatibilityMode.ACTIVATED } else { BluetoothCompatibilityMode.DISABLED }
        }
        // This read comes after the assignment, so the reply shows the mode as it is after any
        // change.
        return mapOf("bluetoothCompatibilityModeActive" to JsonPrimitive(connectionManager!!.bluetoothCompatibilityMode!!.isActive), "canChange" to JsonPrimitive(connectionManager!!.bluetoothCompatibilityMode!!.canChange))
    }
}
