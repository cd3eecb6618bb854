/*
 * Maps a build component's name, version and optional build time into a bridge map; the JVM name
 * pins the generated class name.
 */
@file:JvmName("SystemInfoKt")

package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.belrivio.core.shared.platform.BuildInfo
import com.soywiz.klock.jvm.toDate

import java.text.SimpleDateFormat

internal fun BuildInfo.ComponentInfo.asWritableMap(): WritableMap {
    return Arguments.createMap().apply {
        putString("name", name)
        putString("fullVersion", fullVersion)
        // The local copy allows a smart cast; the time is formatted in the default locale's
        // date-time style and omitted when null.
        val buildTime = buildTime
        if (buildTime != null) {
            val formatter = SimpleDateFormat.getDateTimeInstance()
            putString("buildTime", formatter.format(buildTime.toDate()))
        }
    }
}
