/*
 * Open base for Bluetooth errors; status stays null unless the status constructor is used, and
 * afterwards only subclasses can reassign it.
 */
package com.belrivio.core.shared.exception.bluetooth

open class BluetoothException : Exception {
    var status: Int? = null
        protected set

    constructor(message: String, cause: Throwable? = null) : super(message, cause)
    constructor(message: String, status: Int, cause: Throwable? = null) : super(message, cause) {
        this.status = status
    }
}
