/*
 * Base for device addresses, whose belrivioBlueVersion form defaults to toString().
 */
package com.belrivio.core.shared.device

abstract class DeviceAddress {
    open val belrivioBlueVersion: String
        get() = this.toString()
}
