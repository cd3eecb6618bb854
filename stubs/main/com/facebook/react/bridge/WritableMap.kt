// Stand-in for React Native's WritableMap (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
    fun putArray(key: String, value: ReadableArray?)
}
