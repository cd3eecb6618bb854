package com.belrivio

import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module's calls that need no device, through the module as the package creates it. */
@RunWith(RobolectricTestRunner::class)
class ModuleCallsTest {
    private val module = ModuleHost.createModule().also { m -> ModuleHost.call { m.initServiceConnection(it) } }

    @Test
    fun qrCodeBitmapIsAPngOfTheConnectCodeAndABadCodeRejects() {
        val png = Base64.decode(ModuleHost.call { module.getQRCodeBitmap("AB12C", 300, it) }.value as String, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(300, bitmap.width)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("XXConnectHSD50XX:AB12C", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        val bad = ModuleHost.call { module.getQRCodeBitmap("AB1", 300, it) }
        assertTrue(bad.error!!.message!!.contains("5 characters"))
    }

    @Test
    fun systemInfoListsAppAndPlatformVersionsWithoutDevice() {
        val info = ModuleHost.call { module.getSystemInfo(it) }.value as ReadableMap
        val text = info.toString()
        assertTrue(text, text.contains("name=BELRIVIO Core Library Android, fullVersion=5.0-2459"))
        assertTrue(text, text.contains("App, fullVersion=5.3.2-3711"))
        assertFalse(text, text.contains("deviceInfo"))
    }

    @Test
    fun barcodeRulesComeFromRawResourcesAndOneCanBeChosen() {
        val rules = ModuleHost.call { module.getAvailableBarcodeRules(it) }.value as ReadableArray
        // belrivio_rules ships empty, so the sets come from default_rules, after "No Rule".
        assertEquals(3, rules.size())
        assertEquals("No Rule", rules.getMap(0)!!.getString("name"))
        assertEquals("pad13", rules.getMap(2)!!.getString("id"))
        assertEquals(true, ModuleHost.call { module.setBarcodeRule("pad13", it) }.value)
    }

    @Test
    fun exportLogsWritesTheExportFileAndResolvesItsPath() {
        val path = ModuleHost.call { module.exportLogs(it) }.value as String
        val text = File(path).readText()
        assertTrue(text, text.contains("BELRIVIO Log Export"))
        assertTrue(text, text.contains("Device:                     No scanner connected"))
        assertTrue(text, text.contains("Logcat Log"))
    }

    @Test
    fun beforeItsServiceConnectionASearchRejectsAndALogExportStillResolves() {
        val unbound = ModuleHost.createModule()
        assertEquals("rejected: java.lang.Exception: No service connection", ModuleHost.call { unbound.searchForBELRIVIODevices(it) }.toString())
        val text = File(ModuleHost.call { unbound.exportLogs(it) }.value as String).readText()
        assertTrue(text, text.contains("Device:                     No scanner connected"))
    }
}
