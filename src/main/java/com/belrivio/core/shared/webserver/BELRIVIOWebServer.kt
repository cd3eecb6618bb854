package com.belrivio.core.shared.webserver

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.CriticalConfigurationException
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.textprotocol.event.DoubleTriggerEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.RequestShutdown
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocol.event.TriggerEvent
import com.belrivio.core.shared.textprotocol.event.TripleTriggerEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.util.GenerateRandomString
import com.soywiz.korio.async.launch
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.CORS
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readText
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.engine.addShutdownHook
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.websocket.WebSockets
import io.ktor.websocket.webSocket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A single process-wide instance, so every field below is shared by all socket handlers and all
 * device callbacks.
 */
object BELRIVIOWebServer : BELRIVIOEventHandler, INIMMSTAConnectionManager.DeviceListUpdateDelegate {

    private val TAG = BELRIVIOWebServer::class.simpleName!!
    private val logger = Platform.logInterface

    private var server: NettyApplicationEngine? = null
    private var connectionManager: INIMMSTAConnectionManager? = null
    /**
     * True from the start of start() until stop(), a failed start or JVM shutdown, and it blocks a
     * second start.
     */
    var isRunning = false
        private set
    /**
     * Read again for each new socket, so changing it while running affects only sockets opened
     * afterwards.
     */
    var allowAllHosts = false

    /**
     * Outgoing channels of open sockets, and every change or copy of the list locks on the list
     * itself.
     */
    private var socketOutConnections = ArrayList<SendChannel<Frame>>()

    /**
     * Receives true each time the socket count drops to zero. Up to five signals can wait unread
     * before further senders suspend.
     */
    val disconnectChannel = Channel<Boolean>(5)

    /**
     * Read without the lock, so the count can be momentarily stale.
     */
    val activeConnections: Int
        get() = socketOutConnections.size

    private val mutex = Mutex()

    /**
     * The port defaults to 64693. With wait set to true, the call blocks in server.start until the
     * engine stops.
     */
    fun start(
        connectionManager: INIMMSTAConnectionManager?,
        port: Int = 64693,
        wait: Boolean = false,
        securityToken: String? = null) {

        // The message lambda throws on its own, so a second start reaches the caller as
        // InvalidStateException, not IllegalArgumentException.
        require(!isRunning) { throw InvalidStateException("Server is already running. Please call stop() first.") }
        try {
            // Set before any setup, and the catch below resets it on failure so that a later start
            // can retry.
            isRunning = true

            this.connectionManager = connectionManager
            val allowedHosts = listOf("localhost:$port", "127.0.0.1:$port")
            // A token from the caller wins. Otherwise a random 20-character token is stored for
            // WebActionParser.
            WebActionParser.securityToken = securityToken ?: GenerateRandomString.randomString(20)

            // Registers this object for the device callbacks below before the server accepts any
            // socket.
            connectionManager?.startReceivingEvents(this)

            server = embeddedServer(Netty, port) {

                install(CORS) {
                    anyHost()
                }
                install(WebSockets)

                routing {

                    get {
                        call.respondText("Connect to Websocket")
                    }

                    webSocket("/") {

                        // Lowercased so that LOCALHOST:64693 still matches. A missing header gives
                        // null, which passes only when allowAllHosts is set.
                        val host = this.call.request.headers["Host"]?.toLowerCase()
                        if (allowedHosts.contains(host) || allowAllHosts) {
                            // host and port is allowed for connection
                        } else {
                            this.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Host not allowed"))
                            logger.w(TAG, "Websocket closed! Connection to Websocket was opened from illegal host: $host")
                            return@webSocket
                        }

                        // Registered before didSocketConnect, so the connect message counts this
                        // socket and reaches it too.
                        synchronized(socketOutConnections) { socketOutConnections.add(outgoing) }
                        try {
                        didSocketConnect()

                        // Loops until the client closes or the handler is cancelled, and the
                        // finally block runs either way.
                        for (frame in incoming) {

                            if (frame is Frame.Text) {

                                val text = frame.readText()
                                logger.d(TAG, "WebServer received $text")
                                val json: JsonObject
                                val type: String?
                                try {
                                    json = Json.parseToJsonElement(text).jsonObject
                                    // A missing type gives null and ends in the unknown-format
                                    // branch. Non-object JSON or a non-primitive type throws and
                                    // gets the error reply.
                                    type = json["type"]?.jsonPrimitive?.content
                                } catch (t: Throwable) {
                                    // Malformed JSON gets the error reply, and the socket keeps serving.
                                    val failedResponse = WebActionResponse.getErrorResponse("GENERAL ERROR", t)
                                    // Sent in its own coroutine, so the read loop moves on to the
                                    // next frame at once.
                                    launch { outgoing.send(Frame.Text(WebActionParser.getResponseJsonString(null, "", failedResponse))) }
                                    continue
                                }

                                when (type) {
                                    "DEVICE_REQUEST" -> {
                                        // The result goes only to this socket, whenever the parser
                                        // completes, which may be after later frames have been
                                        // read.
                                        WebActionParser.parseAndExecute(connectionManager, this@BELRIVIOWebServer, json).onComplete {
                                            launch { outgoing.send(Frame.Text(it.result)) }
                                        }
                                    }
                                    "GENERAL_REQUEST" -> {
                                        // Same as the device request, but with the extra flag set
                                        // to false.
                                        WebActionParser.parseAndExecute(connectionManager, this@BELRIVIOWebServer, json, false).onComplete {
                                            launch { outgoing.send(Frame.Text(it.result)) }
                                        }
                                    }
                                    "JS" -> {
                                        launch { outgoing.send(Frame.Text(loadJavascript())) }
                                    }
                                    "NWL_VERSION" -> {
                                        launch { outgoing.send(Frame.Text(versionJson())) }
                                    }
                                    "LOG" -> WebActionParser.logFromRequest(TAG, json)
                                    else -> logger.w(TAG, "WebServer received unknown json format: $text")
                                }
                            } else {
                                // Binary and other non-text frames get no reply.
                                logger.d(TAG, "WebServer received unknown frame: $frame")
                            }
                        }

                        } finally {
                            logger.d(TAG, "Socket closed")
                            // Removed before didSocketDisconnect, so the count it reports excludes
                            // this socket.
                            synchronized(socketOutConnections) { socketOutConnections.remove(outgoing) }
                            didSocketDisconnect()
                        }
                    }
                }
            }

            logger.d(TAG, "Webserver starting on port $port")

            // On JVM shutdown only the flag is reset, and the socket list is left as it is.
            server!!.addShutdownHook {
                isRunning = false
            }
            server!!.start(wait)

        } catch (exception: Throwable) {
            // Reset before rethrowing so that start can be called again.
            isRunning = false
            throw exception
        }
    }

    /**
     * Sends only the part before the first dot: version 3.2.1 gives 3, a version without a dot is
     * sent whole, and a missing component gives a null version.
     */
    fun versionJson(): String {
        return buildJsonObject {
            put("type", "NWL_VERSION")

            val nwlComponent = Platform.buildInfo.components.find {
                it.packageName == "com.belrivio.core.shared"
            }

            put("version", nwlComponent?.version?.substringBefore("."))
        }.toString()
    }

    /**
     * A failure still produces a message of type JS, with the exception message and stack trace in
     * place of the js field, so the client always gets a reply of the type it asked for.
     */
    fun loadJavascript() : String {
        return try {
            val js = JsLoader.loadJavascript()
            buildJsonObject {
                put("type", "JS")
                put("js", js)
            }.toString()
        } catch (exception: Exception) {
            buildJsonObject {
                put("type", "JS")
                put("message", exception.message)
                put("throwable", exception.stackTraceToString())
            }.toString()
        }
    }

    fun stop() {
        logger.d(TAG, "Webserver stopping")
        // Zero grace period and timeout. If the server was never started, this does nothing.
        server?.stop(0, 0)
        // Stopping cancels the socket handlers before they unregister, so their sockets go here.
        synchronized(socketOutConnections) { socketOutConnections.clear() }
        isRunning = false
    }

    /**
     * Same unlocked read as activeConnections.
     */
    val isSocketActive: Boolean
        get() = socketOutConnections.size > 0

    ///// DELEGATE

    internal suspend fun didSocketConnect() {
        try {
            // Suspends until the custom configuration is read. A missing configuration passes null
            // to the parser.
            val config = Platform.configuration?.readCustomConfiguration()?.await()
            // The count already includes the new socket, so the first client sees 1.
            val message = WebEventParser.parseDidSocketConnect(socketOutConnections.size, config)
            // Broadcast to every socket, not just the new one.
            sendToOutgoing(message.toString())

        } catch (e: Throwable) {
            // Any failure while reading or parsing the configuration is reported as critical
            // through handle and is not rethrown, so the socket keeps serving.
            handle(CriticalConfigurationException("The configuration could not be parsed. Please fix issue and restart BELRIVIO App. Reason: ${e.message}", e))
        }

    }

    internal fun didSocketDisconnect() {
        // The count is taken after removal, so when the last client leaves, the message reporting
        // 0 has no socket to go to.
        sendToOutgoing(WebEventParser.parseDidSocketDisconnect(socketOutConnections.size).toString())

        // Only a drop to zero sockets signals. The send runs in its own coroutine, so a full
        // channel does not block the closing handler.
        if (socketOutConnections.size == 0) {
            GlobalScope.launch {
                disconnectChannel.send(true)
            }
        }
    }

    /**
     * Only the device and the coordinates go into the message. The screen and the touch event are
     * not sent.
     */
    override fun didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent) {
        sendToOutgoing(WebEventParser.parseDidTouch(device, x, y).toString())
    }

    override fun didClickButton(device: BELRIVIODevice, sender: Button?, event: ButtonClickEvent) {
        sendToOutgoing(WebEventParser.parseDidClickButton(device, sender).toString())
    }

    override fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int) {
        sendToOutgoing(WebEventParser.parseBatteryLevelChanged(device, newBatteryLevel).toString())
    }

    override fun didDisconnect(
        device: BELRIVIODevice,
        reason: BluetoothDisconnectedException.Reason
    ) {
        sendToOutgoing(WebEventParser.parseDidDisconnect(device, reason).toString())
    }

    override fun didScanBarcode(
        device: BELRIVIODevice,
        barcode: Barcode,
        event: ScanEvent) {
        sendToOutgoing(WebEventParser.parseDidScanBarcode(device, barcode, event).toString())
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        sendToOutgoing(WebEventParser.parseConnectAndInit(device).toString())
    }

    override fun didStartCharging(device: BELRIVIODevice) {
        sendToOutgoing(WebEventParser.parseStartCharging(device).toString())
    }

    override fun didStopCharging(device: BELRIVIODevice) {
        sendToOutgoing(WebEventParser.parseStopCharging(device).toString())
    }

    override fun softwareUpdateProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) {
        sendToOutgoing(WebEventParser.parseSoftwareUpdateProgress(device, progress).toString())
    }

    override fun didReceiveEvent(device: BELRIVIODevice, event: Event) {
        // All other event types are dropped here, and the three trigger variants share one parser.
        if (event is TriggerEvent || event is DoubleTriggerEvent || event is TripleTriggerEvent) {
            sendToOutgoing(WebEventParser.parseTriggerEvents(device, event).toString())
        }
    }

    override fun didStartConnecting(device: BELRIVIODevice) {
        // The inherited behaviour runs before the broadcast.
        super.didStartConnecting(device)
        sendToOutgoing(WebEventParser.createStartConnectingEvent(device).toString())
    }

    /**
     * Not an override, so it runs only when called on this object directly.
     */
    fun deviceFoundForConnectCode(code: HS50ConnectionCode) {
        sendToOutgoing(WebEventParser.createDeviceFoundEvent(code).toString())
    }

    fun deviceFoundForConnectAddress(bluetoothDeviceMacAddress: BluetoothDeviceMacAddress) {
        sendToOutgoing(
            WebEventParser.createDeviceFoundEvent(bluetoothDeviceMacAddress).toString()
        )
    }

    override fun deviceUpdate(
        scanResult: BELRIVIODeviceScannerListener.SearchScanResult,
        action: INIMMSTAConnectionManager.DeviceListUpdateAction
    ) {
        val message = WebEventParser.parseDeviceUpdate(scanResult, action)
        // The parser may return null, and sendToOutgoing then sends nothing.
        sendToOutgoing(message?.toString())
    }

    ///// INTERNAL WEBSOCKET HANDLING

    private fun sendToOutgoing(text: String?) {
        text?.let {
            // Copies the list under the lock and sends outside it, so a socket closing during the
            // loop does not disturb the iteration.
            synchronized(socketOutConnections) { socketOutConnections.toList() }.forEach {
                // One coroutine per socket, so a slow client cannot hold up the others. The order
                // of separate broadcasts to one socket is not guaranteed.
                GlobalScope.launch {
                    it.send(Frame.Text(text))
                }
            }
        }
    }

}
