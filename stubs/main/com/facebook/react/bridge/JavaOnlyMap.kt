// Stand-in for React Native's JavaOnlyMap (the host program's bridge needs native libraries): a map held in Java.
package com.facebook.react.bridge

class JavaOnlyMap : WritableMap {
    private val backingMap = LinkedHashMap<String, Any?>()

    override fun getString(name: String) = backingMap[name] as String?
    override fun putString(key: String, value: String?) { backingMap[key] = value }
    override fun putInt(key: String, value: Int) { backingMap[key] = value }
    override fun putBoolean(key: String, value: Boolean) { backingMap[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { backingMap[key] = value }

    override fun toString() = backingMap.toString()
}
