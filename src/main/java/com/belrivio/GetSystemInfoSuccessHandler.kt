/*
 * Completes a system-info request by copying the device's component infos into the given
 * SystemInfo and resolving JS with it.
 */
package com.belrivio

import com.facebook.react.bridge.Promise
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.model.SystemInfo

class GetSystemInfoSuccessHandler(
  private val systemInfo: SystemInfo,
  private val promise: Promise
) : (DeviceVersions) -> Unit {

  override fun invoke(versions: DeviceVersions) {
    // This changes the caller's SystemInfo, and it must run before asWritableMap so that the map
    // includes the component infos.
    systemInfo.deviceInfo = versions.getComponentInfos()
    promise.resolve(systemInfo.asWritableMap())
  }
}
