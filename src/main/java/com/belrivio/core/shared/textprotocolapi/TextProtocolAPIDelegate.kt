package com.belrivio.core.shared.textprotocolapi

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.textprotocol.event.Event

/**
 * Callbacks from the text protocol API. deviceWillShutdown is the only one whose return value
 * matters: returning false declines the shutdown.
 */
interface TextProtocolAPIDelegate {
    /** notifies delegate that a connection to a device was established */
    fun didConnect()

    /** notifies delegate that a connection to a device was interrupted */
    fun didDisconnect(reason: BluetoothDisconnectedException.Reason)

    /** notifies delegate that an error has occurred */
    fun onError(throwable: Throwable)

    /**
     * Notifies delegate that an event was posted by the device.
     * @param event message received from the device
     */
    fun didReceiveEvent(event: Event)

    /**
     * Notifies the delegate, that the device will shut down.
     * @param shutdownDueToCharging true if the shutdown is caused by charging
     * @return true if the shutdown is allowed and should commence
     */
    fun deviceWillShutdown(shutdownDueToCharging: Boolean): Boolean
}
