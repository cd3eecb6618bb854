package com.belrivio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * React Native's part under Robolectric: a ReactApplicationContext over the application and the module as
 * BELRIVIOConnectionManagerPackage creates it. Android's part of binding: Robolectric builds the service and
 * hands its LocalBinder to bindService.
 */
object ModuleHost {
    fun createModule(): BELRIVIOConnectionManagerModule {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java)
        val binder = controller.create().get().onBind(Intent(app, BELRIVIOConnectionManagerService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BELRIVIOConnectionManagerService::class.java), binder
        )
        return BELRIVIOConnectionManagerPackage().createNativeModules(ReactApplicationContext(app))
            .single() as BELRIVIOConnectionManagerModule
    }

    /** Runs the main Looper until the promise settles (the module settles through Task callbacks posted there). */
    fun settle(promise: PromiseImpl, timeoutMillis: Long = 10000): PromiseImpl {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!promise.isSettled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            promise.await(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return promise
    }

    fun call(block: (PromiseImpl) -> Unit): PromiseImpl = settle(PromiseImpl().also(block))
}
