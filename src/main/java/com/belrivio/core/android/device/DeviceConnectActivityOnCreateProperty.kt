package com.belrivio.core.android.device

import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound to one activity's serviceConnection. set casts to BELRIVIOServiceConnection, so null or any
 * other type throws instead of being stored.
 */
internal class DeviceConnectActivityOnCreateProperty(activity: DeviceConnectActivity) : MutablePropertyReference0Impl(
    activity,
    DeviceConnectActivity::class.java,
    "serviceConnection",
    "getServiceConnection()Lcom/belrivio/core/android/framework/BELRIVIOServiceConnection;",
    0
) { override fun get(): Any? { return (this.receiver as DeviceConnectActivity).serviceConnection } override fun set(value: Any?) { (this.receiver as DeviceConnectActivity).serviceConnection = value as BELRIVIOServiceConnection } }
