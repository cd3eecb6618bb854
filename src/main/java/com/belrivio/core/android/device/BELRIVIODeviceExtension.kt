/*
 * Gives Java callers entry points that take a nullable device and forward to the resource-id
 * layout calls. They return null instead of a task when the device is null.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds

object BELRIVIODeviceExtension {
        @JvmOverloads
        fun setLayout(
            device: BELRIVIODevice?,
            resourceId: Int,
            infoMap: Map<String, String> = emptyMap(),
            clearOldInfo: Boolean = true,
        ): Task<BelrivioLayout>? {
            return device?.let {
                device.setLayout(resourceId, infoMap, clearOldInfo)
            }
        }

        @JvmOverloads
        fun setLayoutFor(
            device: BELRIVIODevice?,
            timeout: Long,
            resourceId: Int,
            infoMap: Map<String, String> = emptyMap(),
            continuation: ((success: Boolean) -> Unit)? = null,
        ): Task<BelrivioLayout>? {
            return device?.let {
                // timeout is read as milliseconds and converted to a klock TimeSpan, so a value of
                // 500 means half a second.
                device.setLayoutFor(timeout.milliseconds, resourceId, infoMap, continuation)
            }
        }

}
