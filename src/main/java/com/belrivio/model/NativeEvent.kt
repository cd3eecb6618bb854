/*
 * Adds to NativeObject's map conversion a name that identifies each event kind.
 */
package com.belrivio.model

interface NativeEvent: NativeObject {
    val eventName: String
}
