// Stand-in for React Native's WritableArray (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushMap(map: ReadableMap?)
}
