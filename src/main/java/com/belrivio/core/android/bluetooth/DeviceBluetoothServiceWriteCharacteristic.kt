package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.belrivio.core.android.util.uuid
import com.belrivio.core.shared.exception.bluetooth.BluetoothCharacteristicMissingProperties
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.BluetoothGattException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotConnectedException
import com.belrivio.core.shared.promise.Task

/**
 * Writes the given value to a characteristic.
 * @param task the task the write belongs to; the write is cancelled together
 * with it.
 * @param characteristicValue the value to be transmitted.
 * @param characteristic the characteristic to transmit to the device.
 */
internal suspend fun DeviceBluetoothService.writeCharacteristic(
        task: Task<*>,
        characteristicValue: ByteArray,
        characteristic: BluetoothGattCharacteristic) {
    // Both checks run before awaitSlotForGATT, so a write that cannot succeed fails at once
    // instead of first waiting for a GATT slot.
    if (!isConnected) {
        throw BluetoothNotConnectedException("Want to send ${String(characteristicValue)} to ${characteristic.uuid}")
    }
    if (!isCharacteristicWritable(characteristic)) {
        throw BluetoothCharacteristicMissingProperties(characteristic.uuid.uuid(), "Characteristic ${characteristic.uuid} is not writable. Want to send ${String(characteristicValue)} to ${characteristic.uuid}")
    }
    awaitSlotForGATT {
        // The deferred is keyed by the characteristic's UUID string, so the write's completion is
        // matched by UUID. It is fetched before the try so that every failure below can complete
        // it.
        val deferred = getDeferred(characteristicWriteDeferredObjects, characteristic.uuid.toString())
        try {
            if (!characteristic.setValue(characteristicValue)) {
                throw BluetoothException("Setting value failed. Want to send ${String(characteristicValue)} to ${characteristic.uuid}")
            }
            // A rejected write throws, so that retry tries it again
            val result = retry(task.cancellationToken) {
                if (!mBluetoothGatt!!.writeCharacteristic(characteristic)) {
                    log("Could not write char ${characteristic.uuid} with value ${String(characteristicValue)}, retrying shortly...")
                    throw BluetoothGattException(-1, characteristic.uuid.uuid(), "Setting value failed. Want to send ${String(characteristicValue)} to ${characteristic.uuid}")
                }
            }
            if (result > 0) log("Successfully written ${characteristic.uuid}")
            // Suspends until the deferred is completed elsewhere. It gives up after
            // characteristicTimeout or when the owning task is cancelled.
            Task(deferred)
                    .cancelAfter(characteristicTimeout)
                    .cancelOn(task)
                    .await()
        } catch (e: Throwable) {
            // Completes the deferred with the same error so nothing is left waiting on it. The
            // rethrow still reports the failure to the caller.
            deferred.completeExceptionally(e)
            throw e
        }
    }
}
