/*
 * Adds resource-id overloads to the device. Each one parses the raw layout resource through the
 * platform layout inflater and passes the parsed layout to the device's layout-taking call, so
 * parsing happens before any task exists.
 */
@file:JvmName("BELRIVIODeviceExtensionKt")

package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.TimeSpan

/**
 * A resource that cannot be read throws IOException here, rather than producing a failed task.
 */
fun BELRIVIODevice.setLayout(resourceId: Int, infoMap: Map<String, String> = emptyMap(), clearOldInfo: Boolean = true): Task<BelrivioLayout> =
        this.setLayout(Platform.layoutInflater.parse(resourceId), infoMap, clearOldInfo)

fun BELRIVIODevice.setLayoutFor(timeout: TimeSpan, resourceId: Int, infoMap: Map<String, String> = emptyMap(), continuation: ((success: Boolean) -> Unit)? = null): Task<BelrivioLayout> =
        this.setLayoutFor(timeout, Platform.layoutInflater.parse(resourceId), infoMap, continuation)
