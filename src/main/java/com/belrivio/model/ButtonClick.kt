/*
 * Wraps one button name as a React Native bridge map under key "buttonName", with event name
 * "ButtonClick".
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class ButtonClick(private val buttonName: String): NativeEvent {
    override fun asWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("buttonName", buttonName)
        return map
    }
    override val eventName: String
        get() = "ButtonClick"
}
