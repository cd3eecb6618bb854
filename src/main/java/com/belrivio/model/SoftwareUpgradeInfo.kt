/*
 * Converts release and component update descriptions into React Native bridge maps so update
 * details can reach JavaScript. The release map nests one component map per entry of
 * `updateComponents` and `selectedComponents`, built by the `FileInfo` extension below, and each
 * component map lists its requirements by type name.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo

fun ReleaseFileInfo.asWritableMap() = Arguments.createMap().apply {
    putString("name", name)
    putString("version", installVersion.version)
    // The type goes out as the enum constant's name, so renaming a constant changes the string
    // JavaScript receives.
    putString("type", type.name)
    putBoolean("isNewerVersion", isNewerVersion)
    putBoolean("isDowngrade", isDowngrade)
    putBoolean("allowMultiple", allowMultiple)
    val updateComponents = Arguments.createArray().apply {
        // A null list still produces an empty array, so both array keys are always present in the
        // map.
        updateComponents?.forEach { fileInfo ->
            pushMap(fileInfo.asWritableMap())
        }
    }

    val selectedComponentsArr = Arguments.createArray().apply {
        selectedComponents?.forEach { fileInfo ->
            pushMap(fileInfo.asWritableMap())
        }
    }

    putArray("updateComponents", updateComponents);
    putArray("selectedComponents", selectedComponentsArr);
}

fun FileInfo.asWritableMap() = Arguments.createMap().apply {
    putString("name", name)
    putString("version", installVersion.version)
    putString("type", type.name)
    putBoolean("isNewerVersion", isNewerVersion)
    putBoolean("isDowngrade", isDowngrade)
    putBoolean("isSupported", isSupported)
    val requirementsArr = Arguments.createArray().apply {
        // Requirements are sent as enum names, and null requirements become an empty array rather
        // than a missing key.
        requirements?.forEach { swType ->
            pushString(swType.name)
        }
    }
    putArray("requirements", requirementsArr);
}
