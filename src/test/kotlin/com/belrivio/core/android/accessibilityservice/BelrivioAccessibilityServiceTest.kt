package com.belrivio.core.android.accessibilityservice

import android.accessibilityservice.AccessibilityService
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.android.awaitStartedActivity
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.BLEScanResult
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.textprotocol.event.EventParser
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.ruleExecutor.BarcodeRules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Collections

/** The accessibility service as Android connects it, with the front app's window as a node tree; scans come as the manager hands them on. */
@RunWith(RobolectricTestRunner::class)
class BelrivioAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: BelrivioAccessibilityService
    private lateinit var device: BELRIVIODevice
    private lateinit var managerService: BELRIVIOConnectionManagerService
    private val performed = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())

    @Before
    fun connect() {
        managerService = bindConnectionManagerService()
        val manager = managerService.connectionManager
        service = Robolectric.buildService(BelrivioAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idleUntil("the service is connected") { service.actionQueue != null && BelrivioAccessibilityService.clipboardManager != null }
        // the HS50 as the manager's BLE scanner creates it when it finds one
        val found = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:06"), null, -50, 0)
        device = BLEScanResult(app, found, manager.belrivioDeviceScanner).createDevice()
    }

    @After
    fun disconnect() {
        service.onUnbind(null)
        managerService.onDestroy()
    }

    /** An edit field of the app in front; actions on it are recorded by name, SET_TEXT fails when [refuseSetText]. */
    private fun field(name: String, focused: Boolean = false, id: String? = null, refuseSetText: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            className = "android.widget.EditText"
            isEditable = true
            isFocused = focused
            isVisibleToUser = true
            viewIdResourceName = id
            shadowOf(this).setOnPerformActionListener { action, args: Bundle? ->
                val text = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                    ?: if (action == AccessibilityNodeInfo.ACTION_PASTE) "clip " + clip() else null
                performed.add("$name $action" to text?.toString())
                !(refuseSetText && action == AccessibilityNodeInfo.ACTION_SET_TEXT)
            }
        }

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text

    /** The window comes to the front: the system sets the root and sends the service a window event. */
    private fun showWindow(vararg fields: AccessibilityNodeInfo) {
        val root = AccessibilityNodeInfo.obtain().apply { className = "android.widget.FrameLayout" }
        fields.forEach { shadowOf(root).addChild(it) }
        shadowOf(service as AccessibilityService).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    private fun scan(barcode: String, rules: BarcodeRules? = null) {
        val event = EventParser.parseEventToObject(device, EncodedMessage("+05ScanEvent%04X$barcode".format(barcode.length))) as ScanEvent
        event.rulesApplied = rules
        service.didScanBarcode(device, event.barcode, event)
    }

    private fun expect(action: Pair<String, String?>) =
        idleUntil("$action in $performed") { performed.contains(action) }

    private val setText = AccessibilityNodeInfo.ACTION_SET_TEXT
    private val paste = AccessibilityNodeInfo.ACTION_PASTE

    @Test
    fun scanIsTypedIntoTheFocusedFieldWithRulesAtTheCursorAndPastedWhenSetTextFails() {
        showWindow(field("name"), field("amount", focused = true))
        scan("4711", BarcodeRules.fromString("""{"chain": {"method": "padStart", "args": ["13", "0"]}}"""))
        expect("amount $setText" to "0000000004711")
        assertTrue(performed.none { it.first.startsWith("name") })

        // a field with text gets the scan at its cursor
        showWindow(field("note", focused = true).apply { text = "abcd"; setTextSelection(2, 2) })
        scan("XY")
        expect("note $setText" to "abXYcd")

        showWindow(field("code", focused = true, refuseSetText = true))
        scan("4006381333931")
        expect("code $paste" to "clip 4006381333931")
    }

    @Test
    fun belrivioLinkOpensItsUrlWhenNoWebInputFieldIsThere() {
        showWindow(field("name", focused = true))
        scan("belrivio:example.com/item?id=7")
        val view = awaitStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW to "http://example.com/item?id=7", view.action to view.dataString)
        scan("belrivio:https://example.com/a")
        assertEquals("https://example.com/a", awaitStartedActivity()!!.dataString)
        scan("BELRIVIO:HTTPS://EXAMPLE.COM/A")
        assertEquals("https://EXAMPLE.COM/A", awaitStartedActivity()!!.dataString)
        assertTrue(performed.isEmpty())
    }

    @Test
    fun scanWhileTheScreenIsOffIsTypedAfterUserPresent() {
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIsInteractive(false)
        showWindow(field("name", focused = true))
        scan("4006381333931")
        Thread.sleep(1500)
        assertTrue(performed.isEmpty())
        power.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        expect("name $setText" to "4006381333931")
    }

    @Test
    fun webPageInputElementGetsTheScanAsJsonEventEvenForBelrivioLinks() {
        showWindow(field("name", focused = true), field("web", id = WebCommunicator.BELRIVIO_INPUT_ID).apply { isVisibleToUser = false })
        scan("belrivio:example.com")
        expect("web $setText" to """{"type":"Event","name":"ScanEvent","device":"AA:BB:CC:DD:EE:06","parameters":{"barcode":"belrivio:example.com"}}""")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aLostLinkIsHandledWithoutAToast() {
        // as the manager hands on a reconnect attempt whose link dropped
        val lost = BluetoothDisconnectedException(133, BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT, "Disconnected from AA:BB:CC:DD:EE:06")
        assertTrue(service.onError(device, lost))
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
