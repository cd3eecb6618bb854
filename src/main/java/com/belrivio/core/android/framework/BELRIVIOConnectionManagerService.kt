/*
 * Bound Android service that owns a BELRIVIOConnectionManager: onCreate builds and starts it, each
 * bind returns a LocalBinder exposing this instance, and onDestroy tears it down only if it was
 * created.
 */
package com.belrivio.core.android.framework

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class BELRIVIOConnectionManagerService: Service() {

	inner class LocalBinder: Binder() {
		internal val service: BELRIVIOConnectionManagerService
			get() = this@BELRIVIOConnectionManagerService
	}

	override fun onBind(intent: Intent?): IBinder? {
		return LocalBinder()
	}

	override fun onCreate() {
		connectionManager = BELRIVIOConnectionManager(application, this)
		connectionManager.onCreate()
	}

	lateinit var connectionManager: BELRIVIOConnectionManager

	override fun onDestroy() {
		if(this::connectionManager.isInitialized)
			connectionManager.onDestroy()
	}
}
