/*
 * Represents a device found by scanning through a Bluetooth COM-port adapter, and tells the caller
 * how to connect to it and build a device object from it. Its connection factory takes the
 * adapter's port lock, reopens the port if it is closed or closing, and then connects straight to
 * this result's address. createDevice pairs the result with its scanner, and copyWithCode rebuilds
 * the result with a new connection code.
 */
package com.belrivio.core.windows.bluetooth.com

import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceConnectionFactory
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.DateTime
import com.soywiz.korio.lang.InvalidArgumentException

class BELRIVIOComSearchScanResult(override val deviceName: String, override val address: DeviceAddress, override val connectionCode : ConnectionCode?, override val rssi: Int, override val scanData: ByteArray, private val deviceScanner: BELRIVIODeviceScanner, private val comPort: BELRIVIOBlueComPort, override val timeFound: DateTime = DateTime.now(), override val isConnectable : Boolean = true ) : BELRIVIODeviceScannerListener.SearchScanResult {
    /**
     * A new factory object is built on every read of this property, and each one uses this
     * result's port and address.
     */
    override val connectionFactory: BELRIVIODeviceConnectionFactory
        get() = object : BELRIVIODeviceConnectionFactory {
            override fun createConnectionAsync(scannedDevice: BELRIVIODeviceScannerListener.SearchScanResult, cancellationToken : CancellationToken?) = Task {

                // Any result that is not equal to this one is rejected before the port is touched.
                if(scannedDevice != this@BELRIVIOComSearchScanResult)
                    throw InvalidArgumentException("createConnectionAsync of BELRIVIOComSearchScanResult only works with a scanRecord of same type.")

                // Reopen the port if needed, then connect directly to this device's address while holding the port lock
                comPort.withLock {
                    // A port that is still closing is reopened as well, and the open must finish
                    // before the direct connect starts.
                    if (comPort.state == BELRIVIOBlueComPort.ComPortState.CLOSED || comPort.state == BELRIVIOBlueComPort.ComPortState.CLOSING)
                        comPort.open().waitForResult()
                    comPort.connectDirect(address).await()
                }

            }
        }

    override fun createDevice() : BELRIVIODevice {
        return BELRIVIODeviceImpl(deviceScanner, this)
    }


    /**
     * timeFound is passed through, so the copy keeps the original discovery time and does not
     * reset it to now.
     */
    override fun copyWithCode(code: ConnectionCode): BELRIVIODeviceScannerListener.SearchScanResult {
        return BELRIVIOComSearchScanResult(deviceName, address, code, rssi, scanData, deviceScanner, comPort, timeFound, isConnectable)
    }

    /**
     * scanData, timeFound and isConnectable are left out, and a missing connectionCode prints as
     * null.
     */
    override fun toString(): String {
        return """
        ---------------
        ScanRecord
        DeviceName: $deviceName
        Address: $address
        connectionCode $connectionCode
        rssi: $rssi
        ---------------
        """.trimIndent()
    }
}
