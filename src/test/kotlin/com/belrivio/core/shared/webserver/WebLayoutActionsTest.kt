package com.belrivio.core.shared.webserver

import com.belrivio.core.android.awaitReceived
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.idleUntil
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.soywiz.klock.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A web page sets, updates and temporarily sets layouts on the connected HS50 stand-in over the websocket. */
@RunWith(RobolectricTestRunner::class)
class WebLayoutActionsTest {
    private val service = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java)
    private lateinit var hs50: HS50StandIn

    @Before
    fun connectAndStartServer() {
        val app = RuntimeEnvironment.getApplication()
        HS50StandIn.preparePhone(app)
        AndroidPlatform.init(app)
        val manager = service.create().get().connectionManager
        hs50 = HS50StandIn("K7Q2M").advertise()
        val connect = manager.connectAsync(HS50ConnectionCode("K7Q2M"), scanTimeout = 30.seconds)
        idleUntil("the HS50 is connected", 40) { connect.isComplete }
        assertTrue(runBlocking { connect.await() }.isConnected)
        BELRIVIOWebServer.start(manager)
    }

    @After
    fun stopServer() {
        BELRIVIOWebServer.stop()
        service.destroy()
    }

    private fun layout(vararg cells: String) = "<BelrivioLayout name=\\\"Web\\\" version=\\\"1.0\\\"><device width=\\\"1.54\\\" height=\\\"1.54\\\" pxx=\\\"200\\\" pxy=\\\"200\\\">" +
        "<Screen default=\\\"true\\\"><StaticElements>${cells.joinToString("")}</StaticElements></Screen></device></BelrivioLayout>"

    @Test
    fun setLayoutUpdateLayoutAndSetLayoutForReachTheDevice() {
        val client = WebTestClient().apply { whileWaiting = { ShadowLooper.idleMainLooper() } }
        val pick = layout("<Cell name=\\\"title\\\" y=\\\"0\\\" height=\\\"40\\\">Pick</Cell>", "<Cell name=\\\"product\\\" y=\\\"60\\\" height=\\\"40\\\">-</Cell>")
        var start = hs50.received.size
        // no "device": the first connected device; each text goes after its length
        val set = client.action("DEVICE_REQUEST", 1, "SetLayout", data = """{"layout":"$pick","layoutData":{"product":"Screws"}}""")
        assertTrue("$set", set.success())
        hs50.awaitReceived("SetScreenActiveAndRefresh2", hs50.awaitReceived("SetMultipleElements.*06Screws", hs50.awaitReceived("SetMultipleElements.*04Pick", start)))

        start = hs50.received.size
        assertTrue(client.action("DEVICE_REQUEST", 2, "UpdateLayout", data = """{"layoutData":{"product":"Bolts"}}""").success())
        hs50.awaitReceived("SetScreenActiveAndRefresh2", hs50.awaitReceived("SetMultipleElements.*05Bolts", start))
        assertFalse(hs50.received.drop(start).any { it.contains("04Pick") })

        // shown for the timeout, then the layout before it comes back with its data
        start = hs50.received.size
        val alert = layout("<Cell name=\\\"product\\\">Alert</Cell>")
        val setFor = client.action("DEVICE_REQUEST", 3, "SetLayoutFor", hs50.address, """{"layout":"$alert","timeout":300}""")
        assertTrue("$setFor", setFor.success())
        val shown = hs50.awaitReceived("SetMultipleElements.*05Alert", start)
        val restored = maxOf(hs50.awaitReceived("SetMultipleElements.*04Pick", shown), hs50.awaitReceived("SetMultipleElements.*05Bolts", shown))
        hs50.awaitReceived("SetScreenActiveAndRefresh2", restored)

        val missing = client.action("DEVICE_REQUEST", 4, "SetLayoutFor", data = """{"layout":"$alert"}""")
        assertFalse(missing.success())
        assertEquals("Layout or Timeout is null.", missing["message"]!!.jsonPrimitive.content)

        // a layout set while a temporary one shows is the one the next temporary layout gives back
        val other = layout("<Cell name=\\\"title\\\">Other</Cell>")
        assertTrue(client.action("DEVICE_REQUEST", 5, "SetLayoutFor", hs50.address, """{"layout":"$alert","timeout":300}""").success())
        assertTrue(client.action("DEVICE_REQUEST", 6, "SetLayout", data = """{"layout":"$other"}""").success())
        Thread.sleep(1000) // past the timeout
        start = hs50.received.size
        assertTrue(client.action("DEVICE_REQUEST", 7, "SetLayoutFor", hs50.address, """{"layout":"$alert","timeout":300}""").success())
        hs50.awaitReceived("SetMultipleElements.*05Other", hs50.awaitReceived("SetMultipleElements.*05Alert", start))
        assertFalse(hs50.received.drop(start).any { it.contains("04Pick") })
    }
}
