/*
 * Barcode timeout that extends Throwable directly, so handlers catching only Exception miss it.
 */
package com.belrivio.core.shared.exception.barcodeparser

class BarcodeTimeoutException : Throwable {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
}
