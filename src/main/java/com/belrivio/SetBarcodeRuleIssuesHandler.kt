/*
 * Reacts to a set of compatibility issues: when HID mode is unsupported, it closes the device
 * connection before resolving true; otherwise it resolves true at once. A failure while closing
 * rejects the promise.
 */
package com.belrivio

import com.facebook.react.bridge.Promise
import com.belrivio.core.shared.device.CompatibilityIssue
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.promise.Task

class SetBarcodeRuleIssuesHandler(
  private val device: BELRIVIODeviceImpl,
  private val module: BELRIVIOConnectionManagerModule,
  private val promise: Promise
) : (Set<CompatibilityIssue>) -> Unit {
  override fun invoke(issues: Set<CompatibilityIssue>) {
    if (issues.contains(CompatibilityIssue.HID_MODE_UNSUPPORTED)) {
      Task<Unit> {
        val connectionManager = module.serviceConnection?.connectionManager
        // If the module has no connection manager, nothing is closed and the promise still
        // resolves true.
        connectionManager?.let {
          device.closeConnection(true)
        }
      }.onSuccess {
        promise.resolve(true)
      }.onError {
        promise.reject(it)
      }
    } else {
      promise.resolve(true)
    }
  }
}
