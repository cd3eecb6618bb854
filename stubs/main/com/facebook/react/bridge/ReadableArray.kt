// Stand-in for React Native's ReadableArray (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
}
