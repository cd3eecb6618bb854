/*
 * Open connect-failure error whose message always embeds the address passed in.
 */
package com.belrivio.core.shared.exception.bluetooth

open class BluetoothConnectException(address: String) : BluetoothException("Could not connectAsync to address $address")
