/*
 * Runs a device scan on a COM-port Bluetooth adapter: it enables scanning, then repeatedly polls
 * for scan data and turns each text record into a search result for the callback. Creating the
 * handler starts the scan at once. stopScanning cancels the polling task, clears the shared
 * isScanning flag and disables scanning. The polling task checks that flag after every read, so a
 * stop takes effect before the next read. Every wrapper call runs in the blueThread scope's
 * coroutine context.
 */
package com.belrivio.core.windows.bluetooth.com

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.scanner.ScanCallback
import com.belrivio.core.shared.device.scanner.ScanResultInfo
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.exception.nimmstablue.BELRIVIOBlueException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.windows.bluetooth.BelrivioBlueCodes
import com.belrivio.core.windows.bluetooth.BelrivioBlueWrapper
import com.soywiz.klock.DateTime
import com.soywiz.korio.async.delay
import com.soywiz.korio.lang.UTF8
import com.soywiz.korio.lang.toByteArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BELRIVIOBlueComPortScanningHandler(
    private val comPort: BELRIVIOBlueComPort,
    private val blueThread: CoroutineScope,
    private val deviceScanner: BELRIVIODeviceScanner,
    internal val callback: ScanCallback
) {

    private var isScanning: Boolean = false
    private var scanTask: Task<Unit>? = null

    init {
        // Creating the handler starts a scan, so a second startScanning call throws until this
        // scan is stopped or has failed.
        startScanning(callback)
    }

    fun isScanning(): Boolean {
        return isScanning
    }

    fun startScanning(callback: ScanCallback) {
        if (isScanning) {
            throw InvalidStateException("Already Scanning")
        }
        isScanning = true
        Log.d(TAG, "Start Scanning")
        scanTask = Task {
            try {
                comPort.handleError(
                    withContext(blueThread.coroutineContext) {
                        BelrivioBlueWrapper.deviceScanEnable(comPort.scannerId, true)
                    }
                )
                Log.d(TAG, "Scanning started")
                // Checked right after enabling, so a stop that arrives during the enable call ends
                // the task before any polling begins.
                if (!isScanning || cancellationToken.isCancellationRequested) return@Task

                var result =
                    withContext(blueThread.coroutineContext) {
                        BelrivioBlueWrapper.getScanData(comPort.scannerId)
                    }

                // Poll scan data until scanning is stopped or the task is cancelled
                while (true) {
                    // A negative code becomes an exception, which leaves the loop and reaches
                    // onScanFailed in the catch block below.
                    if (result.errorCode < 0) {
                        throw BELRIVIOBlueException.Factory.factory(result.errorCode)
                    }

                    // A positive code with data carries one record; a record that fails to parse
                    // gives null and is skipped. A zero code waits RECEIVE_INTERVAL before the
                    // next read, and a positive code without data reads again at once.
                    if (result.errorCode > 0 && result.data != null) {
                        val searchScanResult: BELRIVIODeviceScannerListener.SearchScanResult? =
                            parseScanResult(comPort, result.data!!)

                        if (searchScanResult != null) {
                            callback.onScanResult(
                                ScanResultInfo(
                                    ScanResultInfo.ScanResultInfoOperation.FOUND,
                                    searchScanResult
                                )
                            )
                        }
                    } else if (result.errorCode == 0) {
                        // No data available yet
                        delay(BELRIVIOBlueComPortConnectedHandler.RECEIVE_INTERVAL)
                    }

                    if (!isScanning || cancellationToken.isCancellationRequested) return@Task

                    result =
                        withContext(blueThread.coroutineContext) {
                            BelrivioBlueWrapper.getScanData(comPort.scannerId)
                        }
                }
            } catch (e: Throwable) {
                if (e is BELRIVIOBlueException) {
                    // When no COM port is active, the port is closed before the failure is
                    // reported.
                    if (e.belrivioBlueCode == BelrivioBlueCodes.NIMERR_NO_COM_ACTIVE.code) {
                        comPort.close()
                    }
                }

                // Clearing the flag here lets a later startScanning call begin a new scan after a
                // failure.
                isScanning = false
                callback.onScanFailed(e)
            }
        }
    }

    fun stopScanning() {
        if (!isScanning) {
            Log.d(TAG, "Already stopped Scanning")
            return
        }

        Log.d(TAG, "Stop Scanning")
        // Cancellation is cooperative: the loop only notices it at its checks, and the cleared
        // flag stops it at the same checks.
        scanTask?.cancel()
        isScanning = false
        // Disabling is launched without waiting, so this method returns before the adapter has
        // stopped scanning.
        blueThread.launch {
            BelrivioBlueWrapper.deviceScanEnable(comPort.scannerId, false)
        }
    }

    private fun parseScanResult(
        comPort: BELRIVIOBlueComPort,
        scanResult: ByteArray
    ): BELRIVIODeviceScannerListener.SearchScanResult? {
        try {
            val scanResultText = scanResult.decodeToString()
            // The whole text must match. For example, #SCAN: 0A1B -60 "Dev"XYZ gives address 0A1B,
            // rssi -60, name Dev and create data XYZ.
            val matchGroup = DEVICE_REGEX.matchEntire(scanResultText) ?: return null

            val macAddress = BluetoothDeviceMacAddress(
                matchGroup.groupValues[1]
            )

            val rssi = matchGroup.groupValues[2].toInt()
            val deviceName = matchGroup.groupValues[3]
            val createData = matchGroup.groupValues[4].toByteArray(UTF8)

            // The connection code is the last five bytes, ignoring carriage returns
            val connectionCodeList = scanResult.filterNot { it == '\r'.code.toByte() }
            // With fewer than five bytes left, the range start is negative and slicing throws. The
            // catch below then returns null.
            val connectionCodeStr = connectionCodeList.slice(
                (connectionCodeList.size - 5) until connectionCodeList.size
            ).toByteArray().decodeToString()

            // Multi-byte UTF-8 can decode five bytes to fewer than five characters, and in that
            // case the result has no connection code.
            val connectionCode = if (connectionCodeStr.length == 5) {
                HS50ConnectionCode(
                    connectionCodeStr
                )
            } else {
                null
            }

            return BELRIVIOComSearchScanResult(
                deviceName,
                macAddress,
                connectionCode,
                rssi,
                createData,
                deviceScanner,
                comPort,
                DateTime.now(),
                true
            )
        } catch (e: Throwable) {
            // Any parse error, such as an rssi too large for Int, is handled here and the record
            // is dropped.
            e.handle()
            return null
        }
    }

    companion object {
        val TAG: String = BELRIVIOBlueComPortScanningHandler::class.simpleName!!
        /**
         * The last group matches any characters, including newlines, so all trailing bytes become
         * create data.
         */
        val DEVICE_REGEX =
            Regex("#SCAN: ([0-9a-fA-F]+) (-?[0-9]+) \"([^\"]*)\"([\\s\\S]*)", RegexOption.MULTILINE)
    }
}
