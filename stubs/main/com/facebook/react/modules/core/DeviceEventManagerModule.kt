// Stand-in for React Native's DeviceEventManagerModule (the host program's bridge needs native libraries).
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /** The JS module that receives native events; ReactContext.getJSModule gives it. */
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
