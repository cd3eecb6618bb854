// Stand-in for React Native's ReactContext (the host program's bridge needs native libraries).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Wraps an Android Context. Events sent through the RCTDeviceEventEmitter are kept in
 * [emittedEvents] (name, data) and passed to [eventListener], so a host can observe them.
 */
open class ReactContext(base: Context) : ContextWrapper(base) {
    /** The host's current activity (React Native sets it when the host activity resumes). */
    var currentActivity: Activity? = null
    val emittedEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()
    var eventListener: ((String, Any?) -> Unit)? = null

    private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emittedEvents.add(eventName to data)
            eventListener?.invoke(eventName, data)
        }
    }

    /** Only the RCTDeviceEventEmitter is available. */
    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)
}
