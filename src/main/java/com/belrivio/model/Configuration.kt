/*
 * A serializable configuration record that can also render itself as a React Native bridge map
 * with keys "id", "name" and "prettyCode".
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlinx.serialization.Serializable

@Serializable
data class Configuration (val id: String?, val name: String, val prettyCode: String) {
    fun asWritableMap(): WritableMap {
        val map = Arguments.createMap()
        // id is the only nullable field here.
        map.putString("id", this.id)
        map.putString("name", this.name)
        map.putString("prettyCode", this.prettyCode)
        return map
    }
}
