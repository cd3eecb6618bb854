/*
 * Reads a GATT characteristic's value as a ByteArray. It checks the connection and readability,
 * waits for a GATT slot and takes a deferred keyed by the characteristic UUID. It then issues the
 * read with retries and awaits that deferred, bounded by characteristicTimeout and the caller's
 * task, failing it on any error before rethrowing.
 */
package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.belrivio.core.android.util.uuid
import com.belrivio.core.shared.exception.bluetooth.BluetoothCharacteristicMissingProperties
import com.belrivio.core.shared.exception.bluetooth.BluetoothGattException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotConnectedException
import com.belrivio.core.shared.promise.Task

internal suspend fun DeviceBluetoothService.readCharacteristic(
        characteristic: BluetoothGattCharacteristic, task: Task<*>
) = when {
    !isConnected -> throw BluetoothNotConnectedException("Want to read from ${characteristic.uuid}")
    !isCharacteristicReadable(characteristic) -> throw BluetoothCharacteristicMissingProperties(
            characteristic.uuid.uuid(), "Characteristic ${characteristic.uuid} is not readable."
    )
    else -> awaitSlotForGATT {
        // Keyed by the UUID string in characteristicReadDeferredObjects; the same deferred is
        // awaited below and failed in the catch.
        getDeferred<ByteArray>(
                characteristicReadDeferredObjects, characteristic.uuid.toString()
        ).let { deferred ->
            try {
                retry(task.cancellationToken) {
                    // A false return is turned into BluetoothGattException with status -1 inside
                    // retry.
                    if (!mBluetoothGatt!!.readCharacteristic(characteristic)) {
                        log("Could not read characteristic ${characteristic.uuid}")
                        throw BluetoothGattException(
                                -1,
                                characteristic.uuid.uuid(),
                                "Reading value failed"
                        )
                    }
                }.also {
                    if (it > 0) {
                        log("Successfully read characteristic ${characteristic.uuid}")
                    }
                }

                // The wait ends at characteristicTimeout or when the caller's task is cancelled,
                // whichever comes first.
                Task(deferred)
                        .cancelAfter(characteristicTimeout)
                        .cancelOn(task)
                        .await()
            } catch (e: Throwable) {
                // Failing the deferred before rethrowing keeps it from staying open after this
                // read gives up.
                deferred.completeExceptionally(e)
                throw e
            }
        }
    }
}
