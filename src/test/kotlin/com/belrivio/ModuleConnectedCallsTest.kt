package com.belrivio

import android.os.Looper
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.model.DisplayConnectActivityEvent
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module's calls with the HS50 stand-in connected, through the module as the package creates it. */
@RunWith(RobolectricTestRunner::class)
class ModuleConnectedCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var hs50: HS50StandIn
    private lateinit var module: BELRIVIOConnectionManagerModule

    private fun connect(protocol: String = "1.3") {
        HS50StandIn.preparePhone(app)
        hs50 = HS50StandIn("K7Q2M", versions = listOf("1.0-1", "1.0", "1.0", protocol, "1.0", "1.0", "IMG")).advertise()
        module = ModuleHost.createModule()
        ModuleHost.call { module.initServiceConnection(it) }
        assertEquals(true, ModuleHost.settle(PromiseImpl().also { module.connectToQRCode("K7Q2M", it) }, 40_000).value)
        until("connected") { module.device?.isConnected == true }
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; device received ${hs50.received}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun result(block: (PromiseImpl) -> Unit) = ModuleHost.call(block).toString()
    private fun triggerModes() = hs50.received.filter { it.contains("ChangeTriggerMode") }.map { it.substringAfter("ChangeTriggerMode") }

    @Test
    fun systemInfoAddsTheDeviceComponentVersions() {
        connect()
        val info = ModuleHost.call { module.getSystemInfo(it) }.value as ReadableMap
        val text = info.toString()
        assertTrue(text, text.contains("App, fullVersion=5.3.2-3711"))
        assertTrue(text, text.contains("deviceInfo=[{name=HS 50 Hardware Version"))
        assertTrue(text, text.contains("name=HS 50 Firmware, fullVersion=1.0-1"))
    }

    @Test
    fun compatibilityIssuesNameWhatTheConnectedDeviceLacks() {
        // touch to scan (the default trigger mode) needs protocol 0.8
        connect("0.7")
        val issues = ModuleHost.call { module.compatibilityIssues(it) }.value as ReadableArray
        assertEquals("[TRIGGER_MODE_TOUCH_UNSUPPORTED]", issues.toString())
    }

    @Test
    fun shutdownWhileChargingDecidesWhetherAChargingEventShutsTheDeviceDown() {
        connect()
        assertEquals("resolved: false", result { module.isShutdownWhileChargingEnabled(it) })
        hs50.sendEvent("ChargingEvent")
        hs50.sendScan("1")
        until("BarcodeScan") { module.reactApplicationContext.emittedEvents.any { it.first == "BarcodeScan" } }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(hs50.received.none { it.endsWith("AllowShutdownOnDC1") })
        assertEquals("resolved: true", result { module.setShutdownWhileCharging(true, it) })
        assertEquals("resolved: true", result { module.isShutdownWhileChargingEnabled(it) })
        hs50.sendEvent("ChargingEvent")
        until("shutdown allowed on disconnect") { hs50.received.any { it.endsWith("AllowShutdownOnDC1") } }
    }

    @Test
    fun aShutdownAbortedWithNoLayoutShownBeforeLeavesTheDeviceOnAtTheNextTouch() {
        connect()
        hs50.sendEvent("RequestShutdown")
        // two vibration bursts confirm the shutdown screen
        until("shutdown screen") { hs50.received.any { it.contains("TriggerVibratorBurst02") } }
        hs50.sendEvent("AbortShutdown")
        Thread.sleep(300)
        hs50.sendTouch(100, 100)
        hs50.sendScan("1")
        until("BarcodeScan") { module.reactApplicationContext.emittedEvents.any { it.first == "BarcodeScan" } }
        Thread.sleep(300)
        assertTrue("${hs50.received}", hs50.received.none { it.endsWith("AllowShutdownOnDC1") })
    }

    @Test
    fun touchScreenToScanIsTheTriggerModeSentToTheDevice() {
        connect()
        assertEquals("resolved: true", result { module.isTouchScreenToScanEnabled(it) })
        until("trigger mode") { triggerModes().isNotEmpty() }
        // picking mode DISABLED (0), trigger mode ButtonAndTouch (3)
        assertEquals(listOf("03"), triggerModes())
    }

    @Test
    fun pickingListModeReachesTheDevice() {
        connect()
        until("trigger mode") { triggerModes().isNotEmpty() }
        assertEquals("resolved: false", result { module.isPickingListModeEnabled(it) })
        assertEquals("resolved: true", result { module.setPickingListMode(true, it) })
        assertEquals("resolved: true", result { module.isPickingListModeEnabled(it) })
        until("picking mode") { triggerModes().size == 2 }
        assertEquals(listOf("03", "13"), triggerModes())
    }

    private fun scanned(barcode: String): String {
        hs50.sendScan(barcode)
        until("BarcodeScan") { module.reactApplicationContext.emittedEvents.any { it.first == "BarcodeScan" } }
        val scan = module.reactApplicationContext.emittedEvents.first { it.first == "BarcodeScan" }
        module.reactApplicationContext.emittedEvents.clear()
        return (scan.second as ReadableMap).getString("barcode")!!
    }

    @Test
    fun eachScanReachesJSOnceAlsoPastTheProtocolsWindowOfIdsAndWhenTheDeviceSendsItAgain() {
        connect()
        for (i in 1..40) assertEquals("$i", scanned("$i"))
        hs50.resendEvent("ScanEvent", "000240")
        hs50.sendScan("41")
        until("BarcodeScan 41") { module.reactApplicationContext.emittedEvents.any { it.toString().contains("41") } }
        Thread.sleep(300)
        val barcodes = module.reactApplicationContext.emittedEvents.filter { it.first == "BarcodeScan" }
        assertEquals(listOf("41"), barcodes.map { (it.second as ReadableMap).getString("barcode") })
    }

    @Test
    fun barcodeRuleReachesTheConnectedDeviceAndNoRuleClearsIt() {
        connect()
        ModuleHost.call { module.getAvailableBarcodeRules(it) }
        assertEquals("resolved: true", result { module.setBarcodeRule("pad13", it) })
        assertEquals("0000000000123", scanned("123"))
        assertEquals("resolved: true", result { module.setBarcodeRule(null, it) })
        assertEquals("123", scanned("123"))
    }

    @Test
    fun aDisconnectTheUserDidNotAskForBringsMainActivityBackAndTellsJS() {
        connect()
        // as out of range: the stand-in keeps advertising, and a reconnect under way shows a toast instead
        module.device!!.prefersReconnect = false
        hs50.disconnect()
        until("DisplayConnectActivityEvent") {
            module.reactApplicationContext.emittedEvents.any { it.first == DisplayConnectActivityEvent().eventName }
        }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLinkOnHighPriorityDroppedWithAnErrorStatusSwitchesHighPriorityOff() {
        connect()
        assertEquals("resolved: true", result { module.reenableHighPriority(it) })
        // the next send asks for high priority
        assertEquals("resolved: true", result { module.setPickingListMode(true, it) })
        until("picking mode") { triggerModes().size == 2 }
        // no reconnect search is left running, which would link to a later test's stand-in at the same address
        module.device!!.prefersReconnect = false
        hs50.disconnect(133 /* GATT_ERROR */)
        until("high priority disabled automatically") { result { module.isHighPriorityDisabledAutomatically(it) } == "resolved: true" }
        assertEquals("resolved: false", result { module.shouldSupportHighPriority(it) })
    }
}
