/*
 * Requests the remote RSSI and returns it as an Int. A fresh readRemoteRssiDeferred is created,
 * readRemoteRssi is retried until it is accepted, and the deferred is then awaited under
 * characteristicTimeout. On timeout the deferred is failed and cleared before rethrowing.
 */
package com.belrivio.core.android.bluetooth

import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TimeoutException
import kotlinx.coroutines.CompletableDeferred

private suspend fun DeviceBluetoothService.readRSSI(): Int {
    Log.d(DeviceBluetoothService.TAG, "Requesting RSSI")
    readRemoteRssiDeferred = CompletableDeferred()

    var retryCounter = 0
    do {
        if (checkNotNull(mBluetoothGatt).readRemoteRssi()) {
            break
        } else {
            // With integer division, RETRY_TIMEOUT 1000 and RETRY_INTERVAL 100 give a limit of 10,
            // so the 11th rejected request throws.
            if (++retryCounter > DeviceBluetoothService.RETRY_TIMEOUT / DeviceBluetoothService.RETRY_INTERVAL) {
                throw BluetoothException("Read RSSI Request failed.")
            }

            /* wait before the next attempt */
            Task.sleep(DeviceBluetoothService.RETRY_INTERVAL).await()
            throwIfDisconnected()
        }
    } while (true)

    return try {
        /* waits for the RSSI result, bounded by the characteristic timeout */
        Task(checkNotNull(readRemoteRssiDeferred)).cancelAfter(characteristicTimeout).await().toInt()
    } catch (e: TimeoutException) {
        readRemoteRssiDeferred?.completeExceptionally(e)
        readRemoteRssiDeferred = null
        throw e
    }
}
