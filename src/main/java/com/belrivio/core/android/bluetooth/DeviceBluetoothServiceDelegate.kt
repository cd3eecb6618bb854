package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException

/**
 * Receives the events of a device's Bluetooth Service.
 */
interface DeviceBluetoothServiceDelegate {

    /**
     * Called when a characteristic has been updated.
     */
    fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * handles.
     */
    fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {}

    /**
     * Called when the device is connected.
     */
    fun didConnect() {}

    /**
     * Called when the device has disconnected from the bluetooth connection,
     * with the reason of the disconnect.
     */
    fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {}

    fun onError(throwable: Throwable) {}
}
