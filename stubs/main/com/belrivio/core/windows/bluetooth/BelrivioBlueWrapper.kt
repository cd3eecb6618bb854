// Stand-in for the Windows dongle's native driver (BelrivioBlue): it finds no dongle, so init reports no scanner and every other call fails.
package com.belrivio.core.windows.bluetooth

import com.belrivio.core.shared.promise.Task
import com.belrivio.core.windows.bluetooth.com.BELRIVIOBlueComPort

object BelrivioBlueWrapper {
    private val NO_DONGLE = BelrivioBlueCodes.NIMERR_NONIMMSTA.code
    private val NO_PORT_OPEN = BelrivioBlueCodes.NIMERR_NOCOMOPEN.code

    fun init(): Int = NO_DONGLE

    fun exit() {}

    fun closeScanner(scannerId: Int): Int = NO_PORT_OPEN

    fun findScanner(scannerId: Int): Int = NO_DONGLE

    fun deviceScanEnable(scannerId: Int, enable: Boolean): Int = NO_PORT_OPEN

    fun getDongleBLEVersion(scannerId: Int, timeout: Int): GetDongleBLEVersionResult = GetDongleBLEVersionResult(NO_PORT_OPEN, null)

    /** No dongle, so no update is ever found. */
    fun checkForUpdate(port: BELRIVIOBlueComPort): Task<Unit> = Task { }

    fun updateDongleVersion(scannerId: Int, path: String, filename: String): Int = NO_PORT_OPEN

    fun sendData(scannerId: Int, data: ByteArray): Int = NO_PORT_OPEN

    fun connectDirect(scannerId: Int, address: String): Int = NO_PORT_OPEN

    fun getData(scannerId: Int): GetDataResult = GetDataResult(NO_PORT_OPEN, null)

    fun getScanData(scannerId: Int): GetDataResult = GetDataResult(NO_PORT_OPEN, null)

    fun disconnectScanner(scannerId: Int): Int = NO_PORT_OPEN
}
