/*
 * Carries no data: its bridge map is always empty, so only the event name distinguishes it.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class DisplayConnectActivityEvent: NativeEvent {
    override fun asWritableMap(): WritableMap {
        return Arguments.createMap()
    }
    override val eventName: String
        get() = "DisplayConnectActivityEvent"
}
