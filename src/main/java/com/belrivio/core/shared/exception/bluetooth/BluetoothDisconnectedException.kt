/*
 * Describes a Bluetooth disconnect with a status code and a Reason that classifies its origin.
 * Each Reason constant overrides some of six Boolean flags, and any flag it leaves alone keeps its
 * default of false. Callers can therefore test flags such as fromClient or isShutdown instead of
 * matching constants one by one. The developer message joins the message, reason and status into
 * one line.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class BluetoothDisconnectedException(status: Int,
                                     val reason: Reason,
                                     message: String,
                                     cause: Throwable? = null): BluetoothException(message, status, cause), BELRIVIOExceptionInterface {
    /**
     * Flags combine freely: USER_INITIATED is fromClient and userIntended, while
     * DEVICE_SHUTDOWN_USER is fromScanner, userIntended and isShutdown.
     */
    enum class Reason {
        USER_INITIATED {override val fromClient get() = true; override val userIntended get() = true},
        OS_INITIATED {override val fromClient get() = true; override val fromScanner get() = false},
        DEVICE_INITIATED {override val fromClient get() = false; override val fromScanner get() = true},
        DEVICE_SHUTDOWN_USER {override val fromClient get() = false; override val fromScanner get() = true; override val userIntended get() = true; override val isShutdown get() = true},
        DEVICE_SHUTDOWN_CHARGING {override val fromClient get() = false; override val fromScanner get() = true; override val userIntended get() = false; override val isShutdown get() = true},
        BLUETOOTH_DISABLED {override val fromClient get() = true; override val fromScanner get() = false},
        DEVICE_FAILED_CONNECT {override val fromClient get() = true; override val fromScanner get() = false; override val isConnectError get() = true},
        DEVICE_HANGING {override val fromClient get() = false; override val fromScanner get() = true},
        DEVICE_TIMEOUT {override val fromClient get() = true; override val fromScanner get() = false},
        DEVICE_SCAN_HANDOVER_NEW_CONNECT_CODE {override val fromClient get() = false; override val fromScanner get() = true; override val userIntended get() = true; override val isHandover get() = true},
        CANCELLED_CONNECT {override val fromClient get() = true; override val fromScanner get() = false},
        UNKNOWN { override val fromClient get() = false; override val fromScanner get() = false};

        /**
         * These are the defaults for constants without an override, so UNKNOWN ends with every
         * flag false. Only DEVICE_FAILED_CONNECT sets isConnectError, and only
         * DEVICE_SCAN_HANDOVER_NEW_CONNECT_CODE sets isHandover.
         */
        open val fromClient: Boolean = false
        open val fromScanner: Boolean = false
        open val userIntended: Boolean = false
        open val isConnectError: Boolean = false
        open val isShutdown: Boolean = false
        open val isHandover: Boolean = false
    }
    /**
     * Calls the interface default, because Exception has no isCritical, so criticality stays as
     * BELRIVIOExceptionInterface defines it.
     */
    override fun isCritical() = super.isCritical()
    /**
     * Status is never null here because the primary constructor always passes it on. For example,
     * message "Lost", reason DEVICE_TIMEOUT and status 8 give "Lost Reason: DEVICE_TIMEOUT Status:
     * 8".
     */
    override fun developerMessage() =
        "${message} Reason: ${reason} Status: ${status}"
}
