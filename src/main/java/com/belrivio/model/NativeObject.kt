/*
 * The contract for types that can render themselves as a React Native WritableMap.
 */
package com.belrivio.model

import com.facebook.react.bridge.WritableMap

interface NativeObject {
    fun asWritableMap(): WritableMap
}
