package com.belrivio.core.android.bluetooth

import android.os.Looper
import com.belrivio.barcode.Barcode
import com.belrivio.core.android.framework.BELRIVIOConnectionManager
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener.SearchScanResult
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.scanner.ScanJob
import com.belrivio.core.shared.device.scanner.ScannerWithScanJobsAndCache
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.DeviceScanTimeoutException
import com.belrivio.core.shared.framework.ConnectAsyncScanListener
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.soywiz.klock.seconds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The manager connects to the HS50 stand-in over Robolectric's Bluetooth and passes its events on. */
@RunWith(RobolectricTestRunner::class)
class HS50ConnectTest {
    private lateinit var controller: ServiceController<BELRIVIOConnectionManagerService>
    private lateinit var manager: BELRIVIOConnectionManager
    private val events = LinkedBlockingQueue<String>()
    private val handler = object : BELRIVIOEventHandler {
        override fun didConnectAndInit(device: BELRIVIODevice) { events.add("connected") }
        override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent) { events.add("scan $barcode") }
        override fun didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent) { events.add("touch $x $y") }
        override fun didReceiveEvent(device: BELRIVIODevice, event: Event) { events.add("event ${event.eventName}") }
        override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) { events.add("disconnect $reason") }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        HS50StandIn.preparePhone(app)
        AndroidPlatform.init(app)
        controller = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java).create()
        manager = controller.get().connectionManager
        manager.startReceivingEvents(handler)
    }

    @After
    fun tearDown() {
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> await(task: Task<T>): T {
        val end = System.currentTimeMillis() + 40_000
        while (!task.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        if (!task.isComplete) throw AssertionError("task not complete after 40 s")
        return runBlocking { task.await() }
    }

    private fun expect(event: String) {
        val end = System.currentTimeMillis() + 10_000
        val seen = mutableListOf<String>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll(10, TimeUnit.MILLISECONDS)?.let { if (it == event) return else seen.add(it) }
        }
        throw AssertionError("no \"$event\" but $seen")
    }

    @Test
    fun connectByCodeReadsVersionsAndPassesScanTouchAndButtonOn() {
        val hs50 = HS50StandIn("K7Q2M").advertise()
        val device = await(manager.connectAsync(HS50ConnectionCode("K7Q2M"), scanTimeout = 30.seconds))
        expect("connected")
        assertTrue(device.isConnected)
        assertEquals("1.3", device.deviceVersions!!.protocolVersion.toString())
        assertTrue(hs50.received.any { it.matches(Regex("\\?\\w\\wGetVersions")) })

        hs50.sendScan("4006381333931")
        expect("scan 4006381333931")
        hs50.sendButton()
        expect("event ButtonEvent")
        // raw touch points 0..199 of a 200 px wide screen
        hs50.sendTouch(199, 0)
        expect("touch 200.0 0.0")
    }

    @Test
    fun connectByAddressThenTheDeviceDisconnects() {
        val hs50 = HS50StandIn("B3X9Z", address = "AA:BB:CC:DD:EE:02").advertise()
        val device = await(manager.connectAsync(BluetoothDeviceMacAddress(hs50.address), scanTimeout = 30.seconds))
        expect("connected")
        assertTrue(device.isConnected)

        hs50.disconnect()
        expect("disconnect DEVICE_INITIATED")
        assertFalse(device.isConnected)
    }

    @Test
    fun connectFindingNoDeviceFailsWhenTheScanTimesOut() {
        val task = manager.connectAsync(HS50ConnectionCode("NONE1"), scanTimeout = 2.seconds)
        val error = runCatching { await(task) }.exceptionOrNull()
        assertTrue("$error", error is DeviceScanTimeoutException)
        assertTrue(manager.currentDevices.managedDevices.isEmpty())
    }

    @Test
    fun aConnectActsOnceWhenItsScanJobGetsTheSameResultTwice() {
        val hs50 = HS50StandIn("D4F6H", address = "AA:BB:CC:DD:EE:03")
        val task = manager.connectAsync(BluetoothDeviceMacAddress(hs50.address), scanTimeout = 30.seconds)
        val scanner = manager.belrivioDeviceScanner as ScannerWithScanJobsAndCache
        var job: ScanJob? = null
        idleUntil("the connect's scan job is added", 10) {
            job = scanner.jobs.withLockBlocking { jobs -> jobs.find { j -> j.delegate is ConnectAsyncScanListener } }
            job != null
        }
        val record = BLEScanResult(RuntimeEnvironment.getApplication(), hs50.advertise().advertisement!!, scanner)
        // the cached list and the receive loop hand the job the result at once: both pass its isScanning check
        val bothChecked = CyclicBarrier(2)
        val twice = object : SearchScanResult by record {
            override val isConnectable get() = bothChecked.await(5, TimeUnit.SECONDS).let { record.isConnectable }
        }
        listOf(thread { job!!.onDeviceScanned(twice) }, thread { job!!.onDeviceScanned(twice) }).forEach { it.join() }

        val device = await(task)
        expect("connected")
        assertSame(device, manager.currentDevice)
        assertTrue(device.isConnected)
        assertEquals(1, hs50.links.get())
    }
}
