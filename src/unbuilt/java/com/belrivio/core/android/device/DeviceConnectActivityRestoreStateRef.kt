package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Scan callback used by the restore connect. Each result is forwarded to didFindDevice on the
 * captured activity.
 */
internal class DeviceConnectActivityRestoreStateRef(activity: DeviceConnectActivity) :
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
