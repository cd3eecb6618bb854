package com.belrivio

import android.content.ComponentName
import android.provider.Settings
import com.belrivio.core.android.accessibilityservice.BelrivioAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module's accessibility calls follow the enabled services in Settings.Secure. */
@RunWith(RobolectricTestRunner::class)
class ModuleAccessibilityTest {
    private val module = ModuleHost.createModule().also { m -> ModuleHost.call { m.initServiceConnection(it) } }

    private fun result(block: (com.facebook.react.bridge.PromiseImpl) -> Unit) = ModuleHost.call(block).toString()

    @Test
    fun serviceEnabledFollowsSettingsAndTheSettingsScreenOpensWhileDisabled() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        module.reactApplicationContext.currentActivity = activity
        assertEquals("resolved: false", result { module.isAccessibilityServiceEnabled(it) })
        assertEquals("resolved: true", result { module.openAccessibilitySettings(it) })
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // another service of the same app does not count
        val services = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        Settings.Secure.putString(app.contentResolver, services, "${app.packageName}/.OtherService")
        assertEquals("resolved: false", result { module.isAccessibilityServiceEnabled(it) })

        val belrivio = ComponentName(app, BelrivioAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, services, "${app.packageName}/.OtherService:$belrivio")
        assertEquals("resolved: true", result { module.isAccessibilityServiceEnabled(it) })
        assertEquals("resolved: true", result { module.openAccessibilitySettings(it) })
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
