/*
 * Reports a device connection state as a bridge map under "connectionStatus", with event name
 * "DeviceConnectionStatusChanged".
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class DeviceConnectionStatusChanged(private val connectionStatus: ConnectionStatus): NativeEvent {
    override fun asWritableMap(): WritableMap {
        val map = Arguments.createMap()
        // The map holds the integer code, not the enum name; for example, CONNECTED becomes 2.
        map.putInt("connectionStatus", connectionStatus.value)
        return map
    }

    override val eventName: String
        get() = "DeviceConnectionStatusChanged"

    /**
     * Codes run 0, 1, 2 in declaration order.
     */
    enum class ConnectionStatus(val value: Int) {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2)
    }
}
