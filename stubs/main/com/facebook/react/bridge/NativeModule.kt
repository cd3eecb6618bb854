// Stand-in for React Native's NativeModule (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
