// Stand-in for React Native's ReadableMap (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
}
