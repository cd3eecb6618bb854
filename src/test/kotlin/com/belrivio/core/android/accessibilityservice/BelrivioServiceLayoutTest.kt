package com.belrivio.core.android.accessibilityservice

import android.content.Intent
import android.os.PowerManager
import com.belrivio.core.android.awaitReceived
import com.belrivio.core.android.idleUntil
import com.belrivio.core.shared.webserver.BELRIVIOWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.TimeUnit.SECONDS

/** The service's layouts on the device screen: begin, scan success, scan now, error, screen locked, service error. */
@RunWith(RobolectricTestRunner::class)
class BelrivioServiceLayoutTest : ServiceWithHS50() {
    /** The scan-now icon (SCAN_NOW_TOUCH, 8) of the begin and scan-now layouts on screen 2. */
    private val scanNowIcon = "SetMultipleElements.*02\\w\\w03.{8}08"

    @Test
    fun beginSuccessAndScanNowLayoutsFollowConnectScanAndTheWebPageLeaving() {
        // didConnectAndInit shows the begin layout
        hs50.awaitReceived("SetScreenActiveAndRefresh2", hs50.awaitReceived(scanNowIcon))
        showWindow(node("name"))
        val start = hs50.received.size
        hs50.sendScan("4006381333931")
        expect("name $setText 4006381333931")
        val success = hs50.awaitReceived("SetMultipleElements.*Scan sent", start)
        hs50.awaitReceived("SetScreenActiveAndRefresh2", success)
        hs50.awaitReceived("TriggerLEDBurst040FA0F900FB00", start)

        // a web page connects and leaves: 5 s later the scan-now layout is back
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:64693/"), object : WebSocket.Listener {}).get(10, SECONDS)
        idleUntil("the page is connected") { BELRIVIOWebServer.activeConnections == 1 }
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, SECONDS)
        hs50.awaitReceived(scanNowIcon, success)
    }

    @Test
    fun errorScreenLockedAndServiceErrorLayouts() {
        showWindow() // no field to type into
        val start = hs50.received.size
        hs50.sendScan("4006381333931")
        hs50.awaitReceived("SetMultipleElements.*Cursor set\\?", start)
        hs50.awaitReceived("TriggerMultipleBurst", start)

        val locked = hs50.received.size
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        hs50.awaitReceived("SetMultipleElements.*Device is locked", locked)
        power.setIsInteractive(true)

        val unbound = hs50.received.size
        service.onUnbind(null)
        // the layout's text wraps into two text elements
        hs50.awaitReceived("SetMultipleElements.*Accessibility", unbound)
        hs50.awaitReceived("SetMultipleElements.*service disabled", unbound)
    }
}
