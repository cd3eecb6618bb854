/*
 * Combines a device list update action with one scan result into a bridge map with event name
 * "DeviceUpdate". Every value is stored as a string, including address and signal strength.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager

class DeviceUpdate(
    private val deviceListUpdateAction: INIMMSTAConnectionManager.DeviceListUpdateAction,
    private val searchScanResult: BELRIVIODeviceScannerListener.SearchScanResult
): NativeEvent {
    override fun asWritableMap(): WritableMap {
        val map = Arguments.createMap()
        // The action is sent in its toString() form.
        map.putString("action", this.deviceListUpdateAction.toString())
        map.putString("name", this.searchScanResult.deviceName)
        map.putString("address", this.searchScanResult.address.toString())
        // rssi is sent as text, so a receiver has to parse it back to a number.
        map.putString("signalStrength", this.searchScanResult.rssi.toString())
        return map
    }
    override val eventName: String
        get() = "DeviceUpdate"
}
