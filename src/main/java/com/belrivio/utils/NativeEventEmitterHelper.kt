package com.belrivio.utils

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.belrivio.model.NativeEvent

/**
 * Sends a NativeEvent to JS under its event name, with its map as payload.
 */
object NativeEventEmitterHelper {
    fun sendEvent(reactContext: ReactContext, event: NativeEvent) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.eventName, event.asWritableMap())
    }
}
