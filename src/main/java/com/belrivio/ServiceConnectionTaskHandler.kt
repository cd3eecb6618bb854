/*
 * Finishes setting up the service connection. It stores the connection on the module, installs the
 * connect-activity action, requests the HID requirement and registers a Crashlytics error handler,
 * then resolves JS with true.
 */
package com.belrivio

import com.facebook.react.bridge.Promise
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.promise.Task

class ServiceConnectionTaskHandler(
  private val module: BELRIVIOConnectionManagerModule,
  private val promise: Promise
) : (Task<BELRIVIOServiceConnection>) -> Unit {
  override fun invoke(task: Task<BELRIVIOServiceConnection>) {
    try {
      module.serviceConnection = task.result
      module.serviceConnection?.connectionManager?.displayConnectActivityAction = DisplayConnectActivityAction(module)
      // Pass on to the connection manager whether the rules need a HID connection
      AndroidPlatform.platform.rulesNeedHID()
        .onSuccess(ServiceConnectionStateHandler(module))

      // - Initialize Crashlytics Error Handler
      AndroidPlatform.registerErrorHandler(CrashlyticsErrorHandler())

      promise.resolve(true)
    } catch (e: Throwable) {
      println("BELRIVIOConnectionManagerModule.initServiceConnection(): ERROR - $e")
      // Any throwable from the steps above reaches JS as false rather than as a rejection, and it
      // is still passed to handle().
      promise.resolve(false)
      e.handle()
    }
  }
}
