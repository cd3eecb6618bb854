/*
 * Wraps an Android BLE ScanResult as a scanner search result whose name, address, signal strength,
 * connectability and advertisement bytes are read from the current scanResult on every access.
 * When no connection code is given, construction tries to derive one from the advertisement bytes.
 * createDevice passes this result and its scanner to a HID device, and connections come from the
 * context's shared BLEConnectFactory.
 */
package com.belrivio.core.android.bluetooth

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import com.belrivio.android.R
import com.belrivio.core.android.device.BLEConnectFactory
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.soywiz.klock.DateTime

class BLEScanResult(
 private val mContext : Context,
 var scanResult: ScanResult,
 private val scanner : BELRIVIODeviceScanner,
 connectionCode: ConnectionCode? = null,
 override val timeFound: DateTime = DateTime.now(),
 var shouldCreateHidDevice: Boolean = false,
) : BELRIVIODeviceScannerListener.SearchScanResult{

    /**
     * Assigned at most once, in init; the private setter means a different code is only had
     * through copyWithCode.
     */
    override var connectionCode: ConnectionCode? = connectionCode
        private set

    init {
        // Derive the HS50 connection code from the last five non-zero bytes of the advertisement data.
        if(connectionCode == null){
            // scanData is a getter over the constructor's scanResult, so it can be read here
            // though declared below; if the five tail bytes aren't exactly five ASCII letters or
            // digits, the code stays null.
            this.connectionCode = scanData.filterNot { b -> b.toInt() == 0 }
                .takeLast(5)
                .toByteArray()
                .toString(Charsets.UTF_8)
                .takeIf {it.matches(Regex("^[0-9a-zA-Z]{5}$"))}
                ?.let{HS50ConnectionCode(it)}
        }
    }

    override val connectionFactory = BLEConnectFactory.shared(mContext)
    override fun createConnectionAsync(token: CancellationToken): Task<UARTServiceInterface> {
        return super.createConnectionAsync(token)
    }

    override val deviceName: String
        get() = if (scanResult.device.name != null && scanResult.device.name.isNotEmpty()) {
            scanResult.device.name
        } else {
            if (scanRecord?.deviceName?.isNotEmpty() == true) {
                scanRecord!!.deviceName!!
            } else {
                mContext.getString(R.string.unknown_device)
            }
        }

    override val isConnectable: Boolean
        get() = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            scanResult.isConnectable
        }else{
            true
        }
    val scanRecord: ScanRecord?
        get() = scanResult.scanRecord

    override val address: DeviceAddress
        get() = BluetoothDeviceMacAddress(scanResult.device.address)

    override val rssi: Int
        get() = scanResult.rssi

    override val scanData: ByteArray
            get() = scanRecord?.bytes ?: byteArrayOf()

    override fun createDevice(): BELRIVIODevice {
        return BELRIVIOHidDeviceImpl( scanner,
            this,
        )
    }

    /**
     * Only the code changes; the scan result, timeFound and HID flag carry over.
     */
    override fun copyWithCode(code: ConnectionCode): BLEScanResult {
        return BLEScanResult(mContext, scanResult, scanner, code, timeFound, shouldCreateHidDevice)
    }
}
