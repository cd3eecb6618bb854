/*
 * Wraps one scanned barcode string as a React Native bridge map under key "barcode", with event
 * name "BarcodeScan".
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class BarcodeScan(private val barcode: String): NativeEvent {
    override fun asWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("barcode", barcode)
        return map
    }
    override val eventName: String
        get() = "BarcodeScan"
}
