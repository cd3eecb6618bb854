/*
 * Holds a connect call until it is invoked. Invoking it asks the connection manager to connect to
 * the stored address, sends scan hits to the activity through RestoreStateDidFindDevice, and
 * rescans at SCAN_REFRESH_INTERVAL.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task
import kotlin.jvm.internal.Lambda

internal class RestoreStateConnectFunc(
    private val address: BluetoothDeviceMacAddress,
    private val activity: DeviceConnectActivity
) :
    Lambda<Task<BELRIVIODevice>>(0),
    Function0<Task<BELRIVIODevice>> {
    override fun invoke(): Task<BELRIVIODevice> {
        // Throws if connectionManager is still null, so invoke only once the service connection
        // has set it.
        return activity.serviceConnection.connectionManager!!.connectAsync(
            address,
            null,
            RestoreStateDidFindDevice(activity),
            DeviceConnectActivity.SCAN_REFRESH_INTERVAL
        )
    }
}
