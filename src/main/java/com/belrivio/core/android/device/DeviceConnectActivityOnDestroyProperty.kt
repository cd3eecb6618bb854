/*
 * Gives property-reference access to one activity's serviceConnection: get reads that field and
 * set writes it on the activity passed in.
 */
package com.belrivio.core.android.device

import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DeviceConnectActivityOnDestroyProperty(activity: DeviceConnectActivity) : MutablePropertyReference0Impl(
    activity,
    DeviceConnectActivity::class.java,
    "serviceConnection",
    "getServiceConnection()Lcom/belrivio/core/android/framework/BELRIVIOServiceConnection;",
    0
) {
    /**
     * The receiver is the activity given to the constructor, so this cast always succeeds.
     */
    override fun get(): Any? {
        return (this.receiver as DeviceConnectActivity).serviceConnection
    }

    /**
     * A null or wrongly typed value fails the cast and throws instead of being stored.
     */
    override fun set(value: Any?) {
        (this.receiver as DeviceConnectActivity).serviceConnection = value as BELRIVIOServiceConnection
    }
}
