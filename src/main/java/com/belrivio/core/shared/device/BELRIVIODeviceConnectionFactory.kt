/*
 * Declares how a scan result becomes a UART connection, produced asynchronously as a Task that can
 * take an optional cancellation token.
 */
package com.belrivio.core.shared.device

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.uart.UARTServiceInterface

interface BELRIVIODeviceConnectionFactory {
    fun createConnectionAsync(
        scannedDevice: BELRIVIODeviceScannerListener.SearchScanResult,
        cancellationToken: CancellationToken? = null
    ): Task<UARTServiceInterface>
}
