// Stand-in for React Native's JavaOnlyArray (the host program's bridge needs native libraries): an array held in Java.
package com.facebook.react.bridge

class JavaOnlyArray : WritableArray {
    private val backingList = ArrayList<Any?>()

    override fun size() = backingList.size
    override fun getMap(index: Int) = backingList[index] as ReadableMap?
    override fun pushString(value: String?) { backingList.add(value) }
    override fun pushMap(map: ReadableMap?) { backingList.add(map) }

    override fun toString() = backingList.toString()
}
