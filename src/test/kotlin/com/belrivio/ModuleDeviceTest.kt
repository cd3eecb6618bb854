package com.belrivio

import android.os.Looper
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module's device jobs with the HS50 stand-in: search, connect, scan, screen button, disconnect, reconnect. */
@RunWith(RobolectricTestRunner::class)
class ModuleDeviceTest {
    private val module = ModuleHost.createModule().also { m ->
        HS50StandIn.preparePhone(RuntimeEnvironment.getApplication())
        ModuleHost.call { m.initServiceConnection(it) }
    }
    private var seen = 0

    private fun result(block: (PromiseImpl) -> Unit) = ModuleHost.call(block).toString()

    /** Waits for the next event [name] sent to JS whose data contains [text]; events before it are passed over. */
    private fun expect(name: String, text: String = "") {
        val events = module.reactApplicationContext.emittedEvents
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            while (seen < events.size) events[seen++].let { (n, d) -> if (n == name && "$d".contains(text)) return }
            Thread.sleep(10)
        }
        throw AssertionError("no $name with $text in ${events.takeLast(8)}")
    }

    @Test
    fun searchSendsDeviceUpdatesAndCancelSearchEndsIt() {
        HS50StandIn("K7Q2M", address = "AA:BB:CC:DD:EE:03").advertise()
        val search = PromiseImpl().also { module.searchForBELRIVIODevices(it) }
        expect("DeviceUpdate", "action=ADD")
        val update = module.reactApplicationContext.emittedEvents[seen - 1].second.toString()
        assertTrue(update, update.contains("name=HS 50") && update.contains("address=AA:BB:CC:DD:EE:03") && update.contains("signalStrength=-50"))
        module.cancelSearch()
        assertEquals("resolved: true", ModuleHost.settle(search).toString())
    }

    @Test
    fun connectByCodeAppliesTheChosenRuleToScansThenDisconnects() {
        val hs50 = HS50StandIn("K7Q2M").advertise()
        result { module.getAvailableBarcodeRules(it) }
        result { module.setBarcodeRule("pad13", it) }
        assertEquals("resolved: true", result { module.connectToQRCode("K7Q2M", it) })
        expect("DeviceConnectionStatusChanged", "connectionStatus=1")
        expect("DeviceConnectionStatusChanged", "connectionStatus=2")
        assertEquals("resolved: true", result { module.isBELRIVIODeviceConnected(it) })

        hs50.sendScan("12345")
        expect("BarcodeScan", "barcode=0000000012345")

        assertEquals("resolved: true", result { module.disconnect(it) })
        expect("DeviceConnectionStatusChanged", "connectionStatus=0")
        assertEquals("resolved: false", result { module.isBELRIVIODeviceConnected(it) })
        assertEquals("rejected: java.lang.Exception: No device connected", result { module.isShutdownWhileChargingEnabled(it) })
    }

    @Test
    fun connectByAddressPassesScreenButtonsOnAndReconnectsAfterTheDeviceDrops() {
        val hs50 = HS50StandIn("B3X9Z", address = "AA:BB:CC:DD:EE:02").advertise()
        assertEquals("resolved: true", result { module.connectToAddress(hs50.address, it) })
        expect("DeviceConnectionStatusChanged", "connectionStatus=2")
        // A layout with a named button on the device screen; a touch on it is a click.
        val layout = module.device!!.setLayout("""<BelrivioLayout name="Buttons" version="1.0"><device width="1.54" height="1.54" pxx="200" pxy="200">
            <Screen default="true"><StaticElements><Button name="done" x="0" y="0" width="200" height="200">Done</Button></StaticElements></Screen>
            </device></BelrivioLayout>""")
        repeat(500) { if (!layout.isComplete) ModuleHost.settle(PromiseImpl(), 10) }
        hs50.sendTouch(100, 100)
        expect("ButtonClick", "buttonName=done")

        hs50.disconnect()
        expect("DeviceConnectionStatusChanged", "connectionStatus=0")
        expect("DeviceConnectionStatusChanged", "connectionStatus=2")
        assertEquals("resolved: true", result { module.isBELRIVIODeviceConnected(it) })
    }

    @Test
    fun connectThatFindsNoDeviceRejectsWhenCancelled() {
        val connect = PromiseImpl().also { module.connectToQRCode("NONE1", it) }
        assertEquals("pending", ModuleHost.settle(connect, 500).toString())
        module.cancelConnect()
        expect("DeviceConnectionStatusChanged", "connectionStatus=0")
        assertTrue("$connect", ModuleHost.settle(connect).error is java.util.concurrent.CancellationException)
    }

    @Test
    fun connectWithACodeOfTheWrongLengthRejects() {
        assertEquals("rejected: com.soywiz.korio.lang.InvalidArgumentException: Excepted 5 characters, but got 3", result { module.connectToQRCode("Q9T", it) })
    }

    @Test
    fun connectCancelledRightAfterItWasAskedForRejectsAndConnectsNothing() {
        HS50StandIn("K7Q2M").advertise()
        val connect = PromiseImpl().also { module.connectToQRCode("K7Q2M", it) }
        module.cancelConnect()
        assertTrue("$connect", ModuleHost.settle(connect).error is java.util.concurrent.CancellationException)
        // time enough for a connect that went on to complete; the scan may already have found the device and
        // opened a link, which the cancel then closes
        ModuleHost.settle(PromiseImpl(), 2000)
        assertEquals("resolved: false", result { module.isBELRIVIODeviceConnected(it) })
    }
}
