/*
 * Starts MainActivity from the application context, then waits one second and emits a
 * DisplayConnectActivityEvent to JS through the native event emitter.
 */
package com.belrivio

import android.content.Intent
import com.belrivio.core.shared.promise.Task
import com.belrivio.model.DisplayConnectActivityEvent
import com.belrivio.utils.NativeEventEmitterHelper
import com.soywiz.klock.seconds

class DisplayConnectActivityAction(private val module: BELRIVIOConnectionManagerModule):
  suspend () -> Unit {
    override suspend fun invoke() {
      val intent = Intent(module.reactApplicationContext.applicationContext, MainActivity::class.java)
      // Needed because the context is the application context, not an Activity; Android refuses
      // such a startActivity without this flag.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      module.reactApplicationContext?.startActivity(intent)
      // Notify JS one second after the activity has been started
      Task.sleep(1.seconds).onComplete {
        NativeEventEmitterHelper.sendEvent(
          module.reactApplicationContext,
          DisplayConnectActivityEvent()
        )
      }
    }
  }
