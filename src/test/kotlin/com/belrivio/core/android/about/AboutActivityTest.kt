package com.belrivio.core.android.about

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.belrivio.android.R
import com.belrivio.core.android.bindConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.platform.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun aboutListsTheComponentVersionsAndOpensTheLicence() {
        bindConnectionManagerService()
        // The list holds the components known when the screen opens.
        val components = Platform.buildInfo.components.toList()
        val about = Robolectric.buildActivity(AboutActivity::class.java, Intent(context, AboutActivity::class.java)).setup().get()
        ShadowLooper.idleMainLooper()
        val list = about.findViewById<ListView>(R.id.aboutListView)!!
        assertTrue(components.isNotEmpty())
        assertEquals(components.size, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals(components[0].name, row.findViewById<TextView>(R.id.app_name)!!.text.toString())
        assertEquals(components[0].fullVersion, row.findViewById<TextView>(R.id.info)!!.text.toString())

        about.findViewById<android.view.View>(R.id.licenses_button)!!.performClick()
        val next = shadowOf(about).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, next.component?.className)
        val license = Robolectric.buildActivity(LicenseActivity::class.java, next).setup().get()
        val text = license.findViewById<TextView>(R.id.license_text)!!.text.toString()
        val raw = context.resources.openRawResource(R.raw.belrivio_license).use { String(it.readBytes()) }
        assertEquals(raw, text)
        assertTrue(text.startsWith("BELRIVIO HS50 Connection Manager"))
    }

    @Test
    fun exportLogsWritesTheLogFileAndSharesIt() {
        bindConnectionManagerService()
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val about = Robolectric.buildActivity(AboutActivity::class.java, Intent(context, AboutActivity::class.java)).setup().get()
        idleUntil("the service is bound") { about.serviceConnection?.isReady == true }

        val button = about.findViewById<Button>(R.id.export_logs_button)!!
        button.performClick()
        assertFalse(button.isEnabled)
        idleUntil("the export dialog is shown") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, about.findViewById<View>(R.id.spinner)!!.visibility)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // a content URI that the receiving app can open
        assertEquals("content", uri.scheme)
        val log = context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        assertTrue(log, log.contains("BELRIVIO Log Export"))
        assertTrue(log, log.contains("Device:                     No scanner connected"))
    }
}
