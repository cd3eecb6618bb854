/*
 * Serializes platform and device component build details into one bridge map, using the
 * `ComponentInfo` extension from `SystemInfoKt` for each entry.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.belrivio.core.shared.platform.BuildInfo

/**
 * `deviceInfo` is mutable and is read only when the map is built, so it can be set after
 * construction.
 */
class SystemInfo(private val platformInfo: Collection<BuildInfo.ComponentInfo>, var deviceInfo: List<BuildInfo.ComponentInfo> = emptyList()) : NativeObject {
    override fun asWritableMap() = Arguments.createMap().apply {
        val platformInfoArray = Arguments.createArray()
        platformInfo.forEach { info ->
            platformInfoArray.pushMap(info.asWritableMap())
        }
        putArray("platformInfo", platformInfoArray)

        // The "deviceInfo" key is left out entirely when the list is empty, while "platformInfo"
        // is always written, possibly as an empty array.
        if (deviceInfo.any()) {
            val deviceInfoArray = Arguments.createArray()
            deviceInfo.forEach { info ->
                deviceInfoArray.pushMap(info.asWritableMap())
            }
            putArray("deviceInfo", deviceInfoArray)
        }
    }
}
