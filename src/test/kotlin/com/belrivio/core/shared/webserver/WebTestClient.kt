package com.belrivio.core.shared.webserver

import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.platform.AndroidPlatform
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The web server running on the connection manager service, on a phone prepared for the HS50 stand-in. */
abstract class WebServerOnPreparedPhone {
    protected val service = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java)

    @Before
    fun startServer() {
        val app = RuntimeEnvironment.getApplication()
        HS50StandIn.preparePhone(app)
        AndroidPlatform.init(app)
        BELRIVIOWebServer.start(service.create().get().connectionManager)
    }

    @After
    fun stopServer() {
        BELRIVIOWebServer.stop()
        service.destroy()
    }
}

/** A websocket client as a web page opens it: collects every text frame the server sends. */
class WebTestClient : WebSocket.Listener {
    val frames = LinkedBlockingQueue<JsonObject>()
    /** Every EVENT frame not yet taken by [event], also those [next] passed over. */
    val events = CopyOnWriteArrayList<JsonObject>()
    /** Runs while waiting for a frame (e.g. idling the main Looper, which the device's tasks post to). */
    var whileWaiting: () -> Unit = {}
    private val text = StringBuilder()
    val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://localhost:64693/"), this).get(10, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) Json.parseToJsonElement(text.toString()).jsonObject.let {
            if (it["type"]?.jsonPrimitive?.content == "EVENT") events.add(it)
            frames.add(it)
            text.setLength(0)
        }
        webSocket.request(1)
        return null
    }

    fun send(text: String) = socket.sendText(text, true).get(10, TimeUnit.SECONDS)

    /** The next frame of [type] (skipping events); for ACTION the one with [id]. */
    fun next(type: String, id: Int? = null): JsonObject {
        while (true) {
            val frame = poll() ?: throw AssertionError("no $type reply")
            if (frame["type"]?.jsonPrimitive?.content == type &&
                (id == null || frame["id"]?.jsonPrimitive?.content == "$id")) return frame
        }
    }

    fun action(type: String, id: Int, name: String, device: String? = null, data: String = "{}"): JsonObject {
        send("""{"type":"$type","id":$id${device?.let { ",\"device\":\"$it\"" } ?: ""},"action":{"name":"$name","data":$data}}""")
        return next("ACTION", id)["action"]!!.jsonObject
    }

    /** The next frame within [seconds], running [whileWaiting] meanwhile. */
    private fun poll(seconds: Int = 20): JsonObject? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            whileWaiting()
            frames.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /** Takes the first EVENT [name] (in any order of arrival) whose frame contains [text]; its "event" object. */
    fun event(name: String, text: String = "", seconds: Int = 20): JsonObject {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            events.firstOrNull { it["event"]!!.jsonObject["name"]!!.jsonPrimitive.content == name && "$it".contains(text) }
                ?.let { events.remove(it); return it["event"]!!.jsonObject }
            whileWaiting()
            Thread.sleep(10)
        }
        throw AssertionError("no $name event with $text in ${events.map { it["event"]!!.jsonObject["name"] }}")
    }
}

fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content
fun JsonObject.success() = this["success"]!!.jsonPrimitive.boolean
