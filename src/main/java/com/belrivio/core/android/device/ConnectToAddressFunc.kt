/*
 * Builds a callable that asks the activity's connection manager to connect to one Bluetooth MAC
 * address, reporting found devices to didFindDevice.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task

internal class ConnectToAddressFunc(
    private val address: String,
    private val activity: DeviceConnectActivity
) : () -> Task<BELRIVIODevice> {

    override fun invoke(): Task<BELRIVIODevice> {
        val connectionManager = activity.serviceConnection.connectionManager
        // Throws NullPointerException if no connection manager is set yet.
        return connectionManager!!.connectAsync(
            BluetoothDeviceMacAddress(address),
            null,
            activity::didFindDevice,
            DeviceConnectActivity.SCAN_REFRESH_INTERVAL
        )
    }
}
