/*
 * Pairs an integer error code with nullable bytes; the generated equals compares the array by
 * reference.
 */
package com.belrivio.core.windows.bluetooth

data class GetDataResult(
    val errorCode: Int,
    val data: ByteArray?
)
