package com.belrivio.core.shared.exception.nimmstablue

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface
import com.belrivio.core.windows.bluetooth.BelrivioBlueCodes

/**
 * Exception carrying an optional BELRIVIO blue error code.
 */
open class BELRIVIOBlueException : Exception, BELRIVIOExceptionInterface {
    /**
     * May contain an Integer. Can be converted into a string, using [BelrivioBlueCodes]
     */
    var belrivioBlueCode: Int? = null

    constructor() : super()
    constructor(message: String) : super(message)
    /**
     * The message stays null, so the message getter falls back to translating this code.
     */
    constructor(code: Int) : super() {
        belrivioBlueCode = code
    }

    constructor(message: String, cause: Throwable?) : super(message, cause)

    override val message: String?
        get() {
            // An explicit message wins over the code. With neither a message nor a code, this is
            // null.
            return super.message ?: (belrivioBlueCode?.let {
                BelrivioBlueCodes.translateErrorMessage(it)
            })
        }


    /**
     * Some exceptions just tell you, that something is already open,
     * or that an event is about to occur.
     * They should appear in the logs for debugging, but can be ignored.
     */
    override fun isIgnorable(): Boolean = (belrivioBlueCode == BelrivioBlueCodes.NIMERR_OK.code || belrivioBlueCode == BelrivioBlueCodes.NIMERR_IS_CONNECTING.code)


    /**
     * The given belrivio blue code may mean, that the connection was lost on the bluetooth layer.
     */
    val connectionLost: Boolean
        get() {
            // Only these codes count as a lost connection. Any other code, or no code, gives
            // false.
            return when (belrivioBlueCode) {
                BelrivioBlueCodes.NIMERR_NOCOM.code -> true
                BelrivioBlueCodes.NIMERR_COMSTOP.code -> true
                BelrivioBlueCodes.NIMERR_NOT_CONNECTED.code -> true
                BelrivioBlueCodes.NIMERR_NOCOMOPEN.code -> true
                BelrivioBlueCodes.NIMERR_NO_COM_ACTIVE.code -> true
                else -> false
            }
        }

    /**
     * Lets you know what happened on the bluetooth layer
     */
    val connectionLostReason: BluetoothDisconnectedException.Reason?
        get() {
            // There is no reason unless connectionLost is true. Codes not listed below default to
            // DEVICE_INITIATED.
            return if (!connectionLost) {
                null
            } else {
                when (belrivioBlueCode) {
                    BelrivioBlueCodes.NIMERR_CONNECT_CANCEL.code -> BluetoothDisconnectedException.Reason.CANCELLED_CONNECT
                    BelrivioBlueCodes.NIMERR_COMSTOP.code -> BluetoothDisconnectedException.Reason.BLUETOOTH_DISABLED
                    BelrivioBlueCodes.NIMERR_NO_COM_ACTIVE.code -> BluetoothDisconnectedException.Reason.BLUETOOTH_DISABLED
                    BelrivioBlueCodes.NIMERR_NOCOMOPEN.code -> BluetoothDisconnectedException.Reason.BLUETOOTH_DISABLED
                    else -> BluetoothDisconnectedException.Reason.DEVICE_INITIATED
                }
            }
        }


    object Factory {

        fun factory(code: Int): BELRIVIOBlueException {
            // The sign is dropped before matching, so 7 and -7 both match a constant whose code is
            // -7. The exception still receives the code exactly as passed.
            val negativeCode = Math.abs(code) * -1
            return when (negativeCode) {
                BelrivioBlueCodes.NIMERR_CONNECT_CANCEL.code -> {
                    ComPortConnectedToOtherDeviceException()
                }
                BelrivioBlueCodes.NIMERR_BCAPPCLOSED.code -> {
                    UserCancelledConnectException()
                }
                BelrivioBlueCodes.NIMERR_CONNECT_TOUT.code -> BELRIVIOBlueConnectException(code)
                else -> BELRIVIOBlueException(code)
            }
        }
    }

}
