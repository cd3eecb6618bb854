package com.belrivio

import android.os.Looper
import com.belrivio.core.android.accessibilityservice.BelrivioAccessibilityService
import com.belrivio.core.android.accessibilityservice.BelrivioLayoutManager
import com.belrivio.core.android.awaitReceived
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.model.ButtonClick
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module's device-screen jobs with the HS50 stand-in connected through the module. */
@RunWith(RobolectricTestRunner::class)
class ModuleScreenTest {
    private val module = ModuleHost.createModule().also { m -> ModuleHost.call { m.initServiceConnection(it) } }
    private lateinit var hs50: HS50StandIn

    private fun connect() {
        HS50StandIn.preparePhone(RuntimeEnvironment.getApplication())
        hs50 = HS50StandIn("K7Q2M").advertise()
        assertEquals(true, ModuleHost.settle(PromiseImpl().also { module.connectToQRCode("K7Q2M", it) }, 40_000).value)
        // the promise can settle before didConnectAndInit has set the alert layouts and then told JS 'connected'
        val end = System.currentTimeMillis() + 5_000
        while (module.reactApplicationContext.emittedEvents.none { it.first == "DeviceConnectionStatusChanged" && it.second.toString() == "{connectionStatus=2}" } &&
            System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alertsShowTheirMessageOnTheirScreenThenTheDeviceGoesBack() {
        connect()
        // changed views are marked on a busy thread; the render cycle still waits for the marks
        val handler = module.device!!.screen.successAlertLayoutManager!!.renderCycleHandler
        (handler.javaClass.getDeclaredField("setNeedsUpdateScope").apply { isAccessible = true }.get(handler) as CoroutineScope)
            .launch { Thread.sleep(300) }
        val start = hs50.received.size
        assertEquals(true, ModuleHost.call { module.showSuccessAlert("Well done", "4006381333931", 300, it) }.value)
        // LED in colorScanCorrect, the message on the success screen (3), that screen shown, then the custom screen (2) again
        val text = hs50.awaitReceived("SetMultipleElements.*03\\w\\w01\\w{8}\\w*Well done", start)
        val shown = hs50.awaitReceived("SetScreenActiveAndRefresh3", start)
        assertTrue("message after its screen: ${hs50.received.drop(start)}", text < shown)
        hs50.awaitReceived("SetScreenActiveAndRefresh2", shown)
        assertTrue(hs50.received.drop(start).any { it.contains("TriggerLEDBurst003E83E800FF00") })

        val next = hs50.received.size
        assertEquals(true, ModuleHost.call { module.showErrorAlert("Wrong item", "123", 300, it) }.value)
        val error = hs50.awaitReceived("SetMultipleElements.*04\\w\\w01\\w{8}\\w*Wrong item", next)
        val errorShown = hs50.awaitReceived("SetScreenActiveAndRefresh4", next)
        assertTrue("message after its screen: ${hs50.received.drop(next)}", error < errorShown)
        hs50.awaitReceived("SetScreenActiveAndRefresh2", errorShown)
    }

    @Test
    fun alertsAndTaskWithoutADeviceReject() {
        assertTrue(ModuleHost.call { module.showSuccessAlert("Well done", "", 10, it) }.error is NullPointerException)
        assertTrue(ModuleHost.call { module.showErrorAlert("Wrong item", "", 10, it) }.error is NullPointerException)
        val task = JavaOnlyMap().apply { putString("row", "A1"); putString("product", "Screws"); putString("serial", "S-42") }
        assertEquals("No device connected", ModuleHost.call { module.setCurrentTask(task, it) }.error!!.message)
    }

    @Test
    fun touchToScanAndTheCurrentTaskFillTheBeginScanLayout() {
        connect()
        // the accessibility service's layout manager, as BelrivioAccessibilityService.onServiceConnected initializes it
        val service = Robolectric.buildService(BelrivioAccessibilityService::class.java).create().get()
        service.serviceConnection = module.serviceConnection
        BelrivioLayoutManager.initialize(service)
        BelrivioLayoutManager.setBeginScanLayout()
        // SCAN_NOW_TOUCH (icon 8) on screen 2
        hs50.awaitReceived("SetMultipleElements.*02\\w\\w03.{8}08")
        val start = hs50.received.size
        assertEquals(true, ModuleHost.call { module.setTouchScreenToScan(false, it) }.value)
        // SCAN_NOW_WITHOUT_TOUCH (icon 7)
        hs50.awaitReceived("SetMultipleElements.*02\\w\\w03.{8}07", start)
        assertEquals(false, ModuleHost.call { module.isTouchScreenToScanEnabled(it) }.value)

        val task = JavaOnlyMap().apply { putString("row", "A1"); putString("product", "Screws"); putString("serial", "S-42") }
        val next = hs50.received.size
        assertEquals(true, ModuleHost.call { module.setCurrentTask(task, it) }.value)
        // each text goes after its length; the elements may be packed into more than one request
        for (text in listOf("02A1", "06Screws", "04S-42")) hs50.awaitReceived("SetMultipleElements.*$text", next)
    }

    @Test
    fun sosBurstsAndShowsTheServiceErrorLayout() {
        connect()
        val start = hs50.received.size
        assertEquals(true, ModuleHost.call { module.triggerSOS(it) }.value)
        hs50.awaitReceived("TriggerMultipleBurst", start)
        // the layout's text wraps into two text elements
        hs50.awaitReceived("SetMultipleElements.*Accessibility", start)
        hs50.awaitReceived("SetMultipleElements.*service disabled", start)
    }

    @Test
    fun aTouchOnALayoutButtonReachesJsAsButtonClick() {
        connect()
        module.device!!.setLayout("""<BelrivioLayout name="Pick" version="1.0"><device width="1.54" height="1.54" pxx="200" pxy="200">
            <Screen default="true"><StaticElements><Button name="done" x="0" y="100" width="200" height="60">Done</Button>
            </StaticElements></Screen></device></BelrivioLayout>""")
        hs50.awaitReceived("SetMultipleElements.*Done")
        hs50.sendTouch(100, 130)
        val end = System.currentTimeMillis() + 10_000
        while (module.reactApplicationContext.emittedEvents.none { it.first == "ButtonClick" } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val click = module.reactApplicationContext.emittedEvents.first { it.first == "ButtonClick" }
        assertEquals(ButtonClick("done").asWritableMap().toString(), click.second.toString())
    }
}
