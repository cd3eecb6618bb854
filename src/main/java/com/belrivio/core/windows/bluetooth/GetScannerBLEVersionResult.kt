package com.belrivio.core.windows.bluetooth

/**
 * Pairs an error code with nullable version bytes; data-class equality compares the array by
 * reference.
 */
data class GetScannerBLEVersionResult(
    val errorCode: Int,
    val version: ByteArray?
)
