package com.belrivio.example

import com.belrivio.MainActivity
import com.belrivio.ModuleHost
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

        // The HS50 stand-in advertises with connection code K7Q2M; JS connects by that code, a scan on the device
        // arrives as a BarcodeScan event (with the rule "pad13" chosen above), then JS disconnects.
        HS50StandIn.preparePhone(RuntimeEnvironment.getApplication())
        val hs50 = HS50StandIn("K7Q2M").advertise()
        val events = module.reactApplicationContext.emittedEvents
        // Runs the main Looper until an event after the first [from] events contains [text].
        fun waitFor(text: String, from: Int) {
            val end = System.currentTimeMillis() + 10000
            while (events.drop(from).none { "$it".contains(text) } && System.currentTimeMillis() < end)
                ModuleHost.settle(PromiseImpl(), 10)
        }
        val beforeConnect = events.size
        js("connectToQRCode(\"K7Q2M\")") { module.connectToQRCode("K7Q2M", it) }
        waitFor("connectionStatus=2", beforeConnect)
        val beforeScan = events.size
        println("HS50 stand-in: scan 12345")
        hs50.sendScan("12345")
        waitFor("BarcodeScan", beforeScan)
        val beforeDisconnect = events.size
        js("disconnect()") { module.disconnect(it) }
        waitFor("connectionStatus=0", beforeDisconnect)
    }
}
