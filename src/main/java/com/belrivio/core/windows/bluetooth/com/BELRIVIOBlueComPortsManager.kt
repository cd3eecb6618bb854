/*
 * Manages a fixed pool of ten COM ports backed by a native Bluetooth wrapper. Construction fills
 * the pool and blocks until the wrapper initializes. A scan request claims the first port that
 * stays available under its lock, opens it and runs the optional callback before returning it.
 * destroy closes every port and then shuts the wrapper down.
 */
package com.belrivio.core.windows.bluetooth.com

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.nimmstablue.BELRIVIOBlueException
import com.belrivio.core.shared.exception.nimmstablue.NoComPortAvailableException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.runBlocking
import com.belrivio.core.windows.bluetooth.BelrivioBlueWrapper

class BELRIVIOBlueComPortsManager {
    companion object {
        private const val TAG = "BelrivioBlueHandler"

        const val FIRST_COM_PORT = 1
        const val LAST_COM_PORT = 10
    }

    /**
     * Exposed as a read-only Set, but backed by the HashSet that init fills.
     */
    var availableComPorts: Set<BELRIVIOBlueComPort> = HashSet<BELRIVIOBlueComPort>()
        private set

    init {
        for (i in FIRST_COM_PORT..LAST_COM_PORT) {
            (availableComPorts as HashSet<BELRIVIOBlueComPort>).add(BELRIVIOBlueComPort(i))
        }

        runBlocking {
            // Any nonzero result code makes the constructor throw.
            when (val initResult = BelrivioBlueWrapper.init()) {
                0 -> Log.d(TAG, "Initialized BelrivioBlue")

                else -> throw BELRIVIOBlueException(initResult)
            }
        }
    }

    fun findAndPrepareComPortForScanning(callback: (suspend (BELRIVIOBlueComPort) -> Unit)? = null): Task<BELRIVIOBlueComPort> =
        Task {
            val availableComPorts = availableComPorts.filter {
                it.isAvailableForScanning()
            }

            for (port in availableComPorts) {
                // Availability is checked again under the lock; null means the port was taken meanwhile
                val preparedPort = port.withLock { lockedPort ->
                    if (!lockedPort.isAvailableForScanning()) {
                        return@withLock null
                    }

                    // Opening and the callback both run while the lock is held, so no other caller
                    // can claim the port until preparation finishes.
                    lockedPort.open().await()
                    callback?.invoke(lockedPort)

                    lockedPort
                }

                if (preparedPort != null) {
                    return@Task preparedPort
                }
            }

            // Reached when no port passed the filter, or when every candidate was taken before its
            // lock was acquired.
            throw NoComPortAvailableException()
        }

    fun destroy() {
        for (comPort in availableComPorts) {
            comPort.closeConnection(BluetoothDisconnectedException.Reason.USER_INITIATED)
        }

        // The ports are closed before the wrapper exits.
        runBlocking { BelrivioBlueWrapper.exit() }
    }
}
