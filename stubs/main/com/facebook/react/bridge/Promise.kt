// Stand-in for React Native's Promise (the host program's bridge needs native libraries).
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(throwable: Throwable)
}
