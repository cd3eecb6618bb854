// Stand-in for React Native's Arguments (the host program's bridge needs native libraries): Java-held maps and arrays.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
