/*
 * Registers the connection manager with React Native. The package supplies no view managers and
 * exactly one native module, a BELRIVIOConnectionManagerModule built from the given React context.
 */
package com.belrivio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Arrays

class BELRIVIOConnectionManagerPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return Arrays.asList<NativeModule>(
            BELRIVIOConnectionManagerModule(reactContext)
        )
    }

}
