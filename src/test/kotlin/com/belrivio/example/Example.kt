package com.belrivio.example

import com.belrivio.MainActivity
import com.belrivio.ModuleHost
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, as React Native does it: the module from BELRIVIOConnectionManagerPackage over a ReactApplicationContext,
 * its methods called as JS calls them; each promise's result and each event sent to JS is printed.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val module = ModuleHost.createModule()
        module.reactApplicationContext.eventListener = { name, data -> println("event $name: $data") }
        fun js(call: String, block: (PromiseImpl) -> Unit) {
            val result = ModuleHost.call(block).toString().replace("\n", "")
            // A long result (the QR code's base64 PNG) is shortened to its start and length.
            println("$call -> " + if (result.length > 400) "${result.take(80)}... (${result.length} chars)" else result)
        }

        js("initServiceConnection()") { module.initServiceConnection(it) }
        js("getSystemInfo()") { module.getSystemInfo(it) }
        js("getAvailableBarcodeRules()") { module.getAvailableBarcodeRules(it) }
        js("setBarcodeRule(\"pad13\")") { module.setBarcodeRule("pad13", it) }
        js("getQRCodeBitmap(\"AB12C\", 200)") { module.getQRCodeBitmap("AB12C", 200, it) }
        js("isBELRIVIODeviceConnected()") { module.isBELRIVIODeviceConnected(it) }
        js("isHIDSupportMissing()") { module.isHIDSupportMissing(it) }
        js("isAccessibilityServiceEnabled()") { module.isAccessibilityServiceEnabled(it) }
        js("isShutdownWhileChargingEnabled()") { module.isShutdownWhileChargingEnabled(it) }
        js("isTouchScreenToScanEnabled()") { module.isTouchScreenToScanEnabled(it) }
        js("compatibilityIssues()") { module.compatibilityIssues(it) }
        js("shouldSupportHighPriority()") { module.shouldSupportHighPriority(it) }
        js("canChangeHighPriorityMode()") { module.canChangeHighPriorityMode(it) }
        js("isHighPriorityDisabledAutomatically()") { module.isHighPriorityDisabledAutomatically(it) }
        js("exportLogs()") { module.exportLogs(it) }
        // React Native's host activity resumes and becomes the module's current activity.
        module.reactApplicationContext.currentActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        js("openLocationSettings()") { module.openLocationSettings(it) }
        println("minimizeApp()")
        module.minimizeApp()
        println("cancelConnect()")
        module.cancelConnect()
    }
}
