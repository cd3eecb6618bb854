/*
 * A process-wide factory that turns a BLE scan result into a connected UART service. For the given
 * address it creates a DeviceBluetoothService. For HID devices it bonds and then waits hidDelay.
 * It then connects, looks up the UART service, requests an MTU of 247 and returns the UART
 * service. On any failure it disconnects and closes the service before rethrowing, and it rejects
 * scan results that are not BLE results.
 */
package com.belrivio.core.android.device

import android.content.Context

import com.belrivio.core.android.bluetooth.BLEScanResult
import com.belrivio.core.android.bluetooth.DeviceBluetoothService
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.uart.UARTBTService
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceConnectionFactory
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.soywiz.klock.seconds

/**
 * Class dedicated to connect devices via bluetooth.
 */
class BLEConnectFactory private constructor(val context: Context) : BELRIVIODeviceConnectionFactory {

    /**
     * Pause between bonding an HID device and connecting; it defaults to 3 seconds and can be
     * changed on the shared instance.
     */
    var hidDelay = 3.seconds

    companion object {
        private var factory : BLEConnectFactory? = null
        val TAG = BLEConnectFactory::class.simpleName!!

        /**
         * Synchronizing means concurrent first calls create only one instance; later calls ignore
         * the context they pass, and only the application context is kept.
         */
        fun shared(context: Context) : BLEConnectFactory {
            synchronized(this) {
                if (factory == null) {
                    factory = BLEConnectFactory(context.applicationContext)
                }
            }
            return factory!!
        }
    }

    /**
     * Runs inside a Task bound to the given token, and this.cancellationToken is that task's
     * token.
     */
    override fun createConnectionAsync(scannedDevice: BELRIVIODeviceScannerListener.SearchScanResult, cancellationToken: CancellationToken?) : Task<UARTServiceInterface> = Task(cancellationToken) {
            Log.d(TAG, "Starting to create connection via BLE... Hid Active: ${scannedDevice.isHid}")

            if(scannedDevice is BLEScanResult) {
                val service = DeviceBluetoothService(
                    context,
                    scannedDevice.address.toString(),
                    triggerReconnectInBackground = false
                )

                try {
                    // Bonding and the following delay only apply to HID devices
                    if (scannedDevice.isHid) {
                        service.createBond().cancelOn(this.cancellationToken).await()

                        // Stops before the HID delay if cancellation arrived while bonding.
                        throwIfCancel()

                        Task.sleep(hidDelay).cancelOn(this.cancellationToken).await()
                    }

                    service.connect()

                    val uartService = UARTBTService.findUARTServiceInDevice(service, BELRIVIODevice.BT_SERVICE_DEFINITION, this.cancellationToken).await()
                    // The MTU request must complete before the already-found UART service is
                    // returned.
                    service.requestMtu(247)
                        .cancelOn(this.cancellationToken).await()

                    uartService
                } catch (exception: Throwable) {
                    Log.d(TAG, "Got exception from BLE...")

                    // If closing also fails, that error is passed to handle after a 2-second
                    // pause, and the original exception is still rethrown.
                    try {
                        service.disconnectAndClose(BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT)
                    } catch (e: Throwable) {
                        Task.sleep(2.seconds).await()

                        handle(e)
                    }

                    throw exception
                }
            } else {
                throw UnsupportedOperationException("Device is not supported by BLE Stack.")
            }
    }

    /**
     * Results that are not BLE results count as non-HID, while BLE results use
     * shouldCreateHidDevice, which the scanner takes from connectionManager.shouldConnectWithHID.
     */
    private val BELRIVIODeviceScannerListener.SearchScanResult.isHid : Boolean get() {
        return (this as? BLEScanResult)?.shouldCreateHidDevice ?: false
    }
}
