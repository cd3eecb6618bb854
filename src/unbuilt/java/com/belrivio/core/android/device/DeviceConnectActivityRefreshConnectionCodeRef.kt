package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to didFindDevice. Every scan result passed to invoke goes to the
 * same activity instance.
 */
internal class DeviceConnectActivityRefreshConnectionCodeRef(activity: DeviceConnectActivity) :
    FunctionReferenceImpl(
        1,
        activity,
        DeviceConnectActivity::class.java,
        "didFindDevice",
        "didFindDevice(Lcom/belrivio/core/shared/device/BELRIVIODeviceScannerListener\$SearchScanResult;)V",
        0
    ),
    Function1<BELRIVIODeviceScannerListener.SearchScanResult, Unit> {
    override fun invoke(p1: BELRIVIODeviceScannerListener.SearchScanResult) {
        return (this.receiver as DeviceConnectActivity).didFindDevice(
            p1
        )
    }
}
