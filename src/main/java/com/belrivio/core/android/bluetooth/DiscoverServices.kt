package com.belrivio.core.android.bluetooth

import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.promise.Task
import kotlinx.coroutines.CompletableDeferred

internal suspend fun DeviceBluetoothService.discoverServices(task: Task<*>) =
        /* wait for other GATT operations to be finished */
        awaitSlotForGATT {
            // Without a connection the call returns at once instead of waiting on a discovery that
            // cannot finish.
            if (!isConnected) return@awaitSlotForGATT

            // A completed deferred is replaced so that this call waits for a new discovery result
            // rather than an old one.
            if (!serviceDiscoveryDeferred.isActive) {
                serviceDiscoveryDeferred = CompletableDeferred()
            }

            log("Discover services")

            /**
             * start service discovery only, if there's no discovery process running and device
             * is connected, otherwise just wait for the completion of the previous request
             */
            if (isConnected && !serviceDiscoveryDeferred.isCompleted) {
                log("Start discover services")
                retry(task.cancellationToken) {
                    mBluetoothGatt?.let { gatt ->
                        /**
                         * complete [serviceDiscoveryDeferred] with exception if the discovery
                         * could not be started
                         */
                        if (!gatt.discoverServices()) serviceDiscoveryDeferred.completeExceptionally(
                                BluetoothException("Could not start discovering services")
                        )
                    }
                }
            }

            Task(serviceDiscoveryDeferred).await()
        }
