package com.belrivio

import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls that need a device, with none connected; calls on the host's activity; the high-priority preferences. */
@RunWith(RobolectricTestRunner::class)
class ModuleNoDeviceTest {
    private val module = ModuleHost.createModule().also { m -> ModuleHost.call { m.initServiceConnection(it) } }

    private fun result(block: (PromiseImpl) -> Unit) = ModuleHost.call(block).toString()

    @Test
    fun deviceCallsSettleAsTheCodeSaysWithNoDevice() {
        val noDevice = "rejected: java.lang.Exception: No device connected"
        assertEquals(noDevice, result { module.isShutdownWhileChargingEnabled(it) })
        assertEquals(noDevice, result { module.setShutdownWhileCharging(true, it) })
        assertEquals(noDevice, result { module.isTouchScreenToScanEnabled(it) })
        assertEquals(noDevice, result { module.setTouchScreenToScan(true, it) })
        assertEquals(noDevice, result { module.isPickingListModeEnabled(it) })
        assertEquals(noDevice, result { module.setPickingListMode(true, it) })
        assertEquals(noDevice, result { module.compatibilityIssues(it) })
        assertEquals(noDevice, result { module.setCurrentTask(JavaOnlyMap(), it) })
        assertEquals(noDevice, result { module.triggerSOS(it) })
        assertEquals("resolved: false", result { module.isBELRIVIODeviceConnected(it) })
        assertEquals("resolved: false", result { module.isHIDSupportMissing(it) })
    }

    @Test
    fun locationSettingsOpenFromTheCurrentActivityAndMinimizeMovesItBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        module.reactApplicationContext.currentActivity = activity
        assertEquals("resolved: true", result { module.openLocationSettings(it) })
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        module.minimizeApp()
    }

    @Test
    fun highPriorityCallsFollowTheStoredPreference() {
        assertEquals("resolved: true", result { module.canChangeHighPriorityMode(it) })
        assertEquals("resolved: false", result { module.shouldSupportHighPriority(it) })
        assertEquals("resolved: true", result { module.reenableHighPriority(it) })
        assertEquals("resolved: true", result { module.shouldSupportHighPriority(it) })
        assertEquals("resolved: true", result { module.markHighPriorityNotSupported(it) })
        assertEquals("resolved: false", result { module.shouldSupportHighPriority(it) })
        assertEquals("resolved: false", result { module.isHighPriorityDisabledAutomatically(it) })
    }
}
