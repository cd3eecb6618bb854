/*
 * Copies the received HID requirement flag onto the module's connection manager, if there is one.
 */
package com.belrivio

class ServiceConnectionStateHandler(private val module: BELRIVIOConnectionManagerModule): (Boolean) -> Unit {
  override fun invoke(rulesNeedHID: Boolean) {
    module.serviceConnection?.connectionManager?.shouldConnectWithHID = rulesNeedHID
  }
}
