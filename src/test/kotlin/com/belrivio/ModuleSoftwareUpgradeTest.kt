package com.belrivio

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16: an update file is validated against the connected HS50 and installed to it, with progress events. */
@RunWith(RobolectricTestRunner::class)
class ModuleSoftwareUpgradeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun connect(hs50: HS50StandIn): BELRIVIOConnectionManagerModule {
        HS50StandIn.preparePhone(app)
        hs50.advertise()
        val module = ModuleHost.createModule()
        ModuleHost.call { module.initServiceConnection(it) }
        assertEquals(true, ModuleHost.settle(PromiseImpl().also { module.connectToAddress(hs50.address, it) }, 40_000).value)
        module.reactApplicationContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return module
    }

    private fun file(name: String, bytes: ByteArray) = "file://" + File(app.cacheDir, name).apply { writeBytes(bytes) }.path

    private fun validate(module: BELRIVIOConnectionManagerModule, path: String) =
        ModuleHost.settle(PromiseImpl().also { module.validateSoftwareUpgradeFile(path, it) }, 20_000)

    /** Installs the named components; runs until the FirmwareUpdateStatusChanged events hold a finished one and 100 % sent. */
    private fun install(module: BELRIVIOConnectionManagerModule, vararg names: String): List<String> {
        val events = module.reactApplicationContext.emittedEvents
        module.installSoftwareUpgrade(Arguments.createArray().apply {
            names.forEach { n -> pushMap(Arguments.createMap().apply { putString("name", n) }) }
        })
        val updates = { events.filter { it.first == "FirmwareUpdateStatusChanged" }.map { it.second.toString() } }
        val end = System.currentTimeMillis() + 30_000
        val done = { u: List<String> -> u.any { !it.contains("updateStatus=1") } && u.any { it.contains("progressPercent=100, remainingTimeInSec=0, isSending=true") } }
        while (!done(updates()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return updates()
    }

    private fun assertProgressAndSuccess(updates: List<String>) {
        assertEquals(listOf("{updateStatus=2, progressPercent=0, isSending=false}"), updates.filter { !it.contains("updateStatus=1") })
        assertTrue("$updates", updates.any { it.contains("updateStatus=1, progressPercent=100, remainingTimeInSec=0, isSending=true") })
    }

    @Test
    fun bootloaderHexIsValidatedAndInstalledWithProgress() {
        val hs50 = HS50StandIn("H3X01", address = "AA:BB:CC:DD:EE:31")
        val module = connect(hs50)
        val (text, data) = hex(40)
        // as a document picker gives it: a content URI
        val uri = Uri.parse("content://com.example.documents/picked/loader.hex")
        shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
        val info = validate(module, uri.toString()).value as ReadableMap
        assertEquals("Bootloader Version Unknown", info.getString("name"))
        assertTrue("$info", info.toString().contains("type=Bootloader") && info.toString().contains("isSupported=true"))

        val updates = install(module)
        assertProgressAndSuccess(updates)
        // 1280 hex digits in 10 packages of 128: sending maps onto 10..100 %, each step reported as it was
        val sent = updates.filter { it.contains("isSending=true") }.map { Regex("progressPercent=(\\d+)").find(it)!!.groupValues[1].toInt() }
        assertEquals((1..10).map { 10 + 9 * it }, sent.toSortedSet().toList())
        assertEquals(data, hs50.updatePackages["LoadBootloader"]!!.joinToString(""))
        assertEquals(4, hs50.updateStatus[1])
    }

    @Test
    fun bleScriptIsValidatedAndInstalledOnFirmwareBuild135() {
        val hs50 = HS50StandIn("U4C02", address = "AA:BB:CC:DD:EE:32",
            versions = listOf("1.0-135", "1.0", "1.0", "1.3", "1.0", "1.0", "IMG"))
        val module = connect(hs50)
        val script = ByteArray(300) { (it * 13).toByte() }
        val info = validate(module, file("script.uwc", script)).value as ReadableMap
        assertEquals("BLE Script Version Unknown", info.getString("name"))

        assertProgressAndSuccess(install(module))
        assertEquals(script.joinToString("") { "%02X".format(it) }, hs50.updatePackages["LoadScriptBLE"]!!.joinToString(""))
        assertEquals(4, hs50.updateStatus[5])
    }

    @Test
    fun releaseZipOffersItsPackagesAndInstallsBoth() {
        val hs50 = HS50StandIn("Z1P03", address = "AA:BB:CC:DD:EE:33")
        val module = connect(hs50)
        val (text, data) = hex(40)
        val script = ByteArray(200) { it.toByte() }
        val release = zip("info.json" to """{"release": {"name": "Release 2", "version": "2.0"}}""".toByteArray(),
            "a.nimmstaupdate" to updatePackage("Loader 2", "Bootloader", "loader.hex", text.toByteArray()),
            "b.nimmstaupdate" to updatePackage("Script 2", "ScriptBLE", "script.uwc", script))
        val info = validate(module, file("update.zip", zip("release.nimmstaupdate" to release))).value as ReadableMap
        assertEquals("Release 2", info.getString("name"))
        assertTrue("$info", info.toString().contains("allowMultiple=true"))
        assertTrue("$info", info.toString().contains("selectedComponents=[{name=Loader 2") && info.toString().contains("{name=Script 2"))

        assertProgressAndSuccess(install(module, "Loader 2", "Script 2"))
        assertEquals(data, hs50.updatePackages["LoadBootloader"]!!.joinToString(""))
        assertEquals(script.joinToString("") { "%02X".format(it) }, hs50.updatePackages["LoadScriptBLE"]!!.joinToString(""))
    }

    @Test
    fun aFileNoStrategyTakesIsRefused() {
        val module = connect(HS50StandIn("TXT04", address = "AA:BB:CC:DD:EE:34"))
        val refused = validate(module, file("notes.txt", "hello".toByteArray()))
        assertEquals("Software file notes.txt unsupported", refused.error!!.message)
    }
}

/** Update files as the readers take them (shared by the update tests). Intel HEX: an extended linear address of 0x0800, then [records] data records of 16 bytes. */
internal fun hex(records: Int): Pair<String, String> {
    fun record(type: Int, address: Int, data: ByteArray): String {
        val bytes = byteArrayOf(data.size.toByte(), (address shr 8).toByte(), address.toByte(), type.toByte()) + data
        val sum = (-bytes.sumOf { it.toInt() and 0xff }) and 0xff
        return ":" + (bytes + sum.toByte()).joinToString("") { "%02X".format(it) } + "\n"
    }
    val data = ByteArray(16 * records) { (it * 7).toByte() }
    val text = record(4, 0, byteArrayOf(0x08, 0x00)) +
            (0 until records).joinToString("") { record(0, it * 16, data.copyOfRange(it * 16, it * 16 + 16)) } + record(1, 0, ByteArray(0))
    return text to data.joinToString("") { "%02X".format(it) }
}

internal fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
}.toByteArray()

internal fun updatePackage(name: String, type: String, file: String, bytes: ByteArray) = zip(
    "info.json" to """{"packages": [{"name": "$name", "type": "$type", "file": "$file", "size": ${bytes.size}, "version": "2.0",
        "requirements": {"hardwareVersion": {">=": "1.0"}}}]}""".toByteArray(), file to bytes)
