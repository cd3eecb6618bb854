package com.belrivio.core.android.accessibilityservice

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.soywiz.klock.seconds
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Collections

/** Base of the tests of the accessibility service as Android connects it, with the HS50 stand-in connected and the app's window as a node tree. */
abstract class ServiceWithHS50 {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var service: BelrivioAccessibilityService
    private lateinit var managerService: BELRIVIOConnectionManagerService
    protected lateinit var hs50: HS50StandIn
    protected val performed = Collections.synchronizedList(mutableListOf<String>())
    protected val dev = "AA:BB:CC:DD:EE:07"
    protected val setText = AccessibilityNodeInfo.ACTION_SET_TEXT

    @Before
    fun connect() {
        HS50StandIn.preparePhone(app)
        managerService = bindConnectionManagerService()
        service = Robolectric.buildService(BelrivioAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idleUntil("the service is connected") { service.actionQueue != null }
        hs50 = HS50StandIn("L4Y8P", address = dev).advertise()
        val task = managerService.connectionManager.connectAsync(HS50ConnectionCode("L4Y8P"), scanTimeout = 30.seconds)
        idleUntil("the HS50 is connected", 40) { task.isComplete && service.isConnected() }
        // a page of an earlier test keeps the web bridge active for 10 s, with no layouts meanwhile
        idleUntil("no web page is active", 15) { !WebCommunicator.isActive() }
    }

    @After
    fun disconnect() {
        service.onUnbind(null)
        managerService.onDestroy()
    }

    /** A field of the app in front; actions on it are recorded with their text. */
    protected fun node(name: String, id: String? = null, text: String? = null) = AccessibilityNodeInfo.obtain().apply {
        className = "android.widget.EditText"
        isVisibleToUser = true
        viewIdResourceName = id
        this.text = text
        shadowOf(this).setOnPerformActionListener { action, args ->
            performed.add("$name $action ${args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)}")
            true
        }
    }

    protected fun showWindow(vararg fields: AccessibilityNodeInfo, event: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
        val root = AccessibilityNodeInfo.obtain().apply { className = "android.widget.FrameLayout" }
        fields.forEach { shadowOf(root).addChild(it) }
        shadowOf(service as AccessibilityService).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(event))
    }

    private fun waitFor(what: () -> String, done: () -> Boolean) =
        runCatching { idleUntil("", 10, done) }.onFailure { throw AssertionError(what()) }

    protected fun expect(text: String) = waitFor({ "no $text in $performed" }) { performed.any { text in it } }
}
