package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothDevice

object DeviceUtil {
    /**
     * Asks the system to remove the bond. removeBond is hidden API, so it is called by reflection;
     * returns whether the request was accepted.
     */
    @JvmStatic
    fun unpairDevice(device: BluetoothDevice): Boolean {
        return device.javaClass.getMethod("removeBond").invoke(device) as Boolean
    }
}
