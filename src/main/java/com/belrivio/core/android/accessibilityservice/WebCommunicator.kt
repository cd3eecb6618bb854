/*
 * Bridges a web page and the app through three text fields reached by accessibility actions. When
 * the page's output field is checked, its text is cleared, parsed as one JSON object or an array
 * of objects, and each request is dispatched by its "type"; replies and device events are written
 * into the input field. One mutex lets only one output check run at a time, and a second one
 * orders the writes. The isActive flag and the timeout task keep the bridge marked active for a
 * while after each check, and keep renewing it while the version field can still be found.
 */
package com.belrivio.core.android.accessibilityservice

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.webserver.BELRIVIOWebServer
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.WebEventParser
import com.soywiz.klock.milliseconds
import com.soywiz.korio.async.launch
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles different Json objects, which were written into an TextField
 */
object WebCommunicator : BELRIVIOEventHandler, INIMMSTAConnectionManager.DeviceListUpdateDelegate {

    /**
     * Held for a whole output check, so two checks can never both read and clear the same text.
     */
    private val mutex = Mutex()
    /**
     * Held for each write and the pause after it, so queued writes land one at a time and in lock
     * order.
     */
    private val writeMutex = Mutex()

    const val BELRIVIO_INPUT_ID = "BELRIVIO-INPUT-ELEMENT"
    const val BELRIVIO_OUTPUT_ID = "BELRIVIO-OUTPUT-ELEMENT"
    const val BELRIVIO_VERSION_ID = "BELRIVIO-VERSION-ELEMENT"

    /**
     * Only the newest timeout matters: resetTimeout cancels the previous task before storing a new
     * one.
     */
    private var webTimeoutTask: Task<Unit>? = null
    private var isActive = false

    /**
     * The default node is looked up when the call is made, not inside the coroutine, so a
     * caller-supplied node is used as given.
     */
    fun checkBelrivioOutputField(serviceConnection: BELRIVIOServiceConnection?, node: AccessibilityNodeInfo? = BelrivioViewManager.tryToFindBELRIVIOOutputField()) {
        GlobalScope.launch {
            mutex.withLock {
                if (node != null) {
                    // Any check that finds the field renews the activity timeout, even when the
                    // field turns out to be empty.
                    resetTimeout()
                    node.refresh()
                    val text = node.text?.toString() ?: ""
                    Log.d(TAG, "Checking output field: Text is: $text")
                    // With no service connection the text is left in place and nothing is
                    // dispatched, although the log says the field was empty.
                    if (text.isBlank() || serviceConnection == null) {
                        Log.d(TAG, "Checked empty output field")
                    } else {
                        val clearArgs = Bundle()
                        clearArgs.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "")
                        // Clearing the field before dispatching marks this batch as consumed, so a
                        // later check does not run the same requests again.
                        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, clearArgs)
                        Log.d(TAG, "Cleared text of output field.")

                        // Requests are gathered first, so one malformed entry stops the whole
                        // batch before any request runs.
                        val requests = mutableListOf<JsonObject>()
                        try {
                            val output = Json.parseToJsonElement(node.text.toString())
                            Log.d(TAG, "Received: $output")

                            if (output is JsonArray) {
                                for (item in output.jsonArray) {
                                    requests.add(item.jsonObject)
                                }
                            } else {
                                requests.add(output.jsonObject)
                            }
                        } catch (e: IllegalArgumentException) {
                            Log.w(TAG, "AccessiblityCommunicator could not read output field: ${e.message}")
                            return@launch
                        }

                        for (request in requests) {
                            // A request without a "type" key gives null here and falls to the
                            // warning branch.
                            when (request["type"]?.jsonPrimitive?.content) {
                                "LOG" -> WebActionParser.logFromRequest(TAG, request)
                                "DEVICE_REQUEST" -> WebActionParser.parseAndExecute(
                                    serviceConnection.connectionManager,
                                    this@WebCommunicator,
                                    request
                                )
                                    .onComplete {
                                        // Replies are written asynchronously when each task
                                        // completes, so their order in the field can differ from
                                        // the order of the requests.
                                        writeToBelrivioInputField(it.result)
                                    }
                                "GENERAL_REQUEST" -> WebActionParser.parseAndExecute(
                                    serviceConnection.connectionManager,
                                    this@WebCommunicator,
                                    request,
                                    false
                                )
                                    .onComplete {
                                        // Same as DEVICE_REQUEST except that false is passed as
                                        // the fourth argument.
                                        writeToBelrivioInputField(it.result)
                                    }
                                "NWL_VERSION" -> writeToBelrivioInputField(BELRIVIOWebServer.versionJson())
                                "JS" -> writeToBelrivioInputField(BELRIVIOWebServer.loadJavascript())
                                "COMM_SERVICE_ALIVE" -> Log.d(TAG, "WebLibary is active (COMM_SERVICE_ALIVE)")
                                else -> Log.w(TAG, "AccessiblityCommunicator received unknown json format: ${node.text}")
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Triggered check output field but no node found")
                }
            }
        }
    }

    internal fun resetTimeout() {
        isActive = true
        BelrivioLayoutManager.cancelTimeoutScanNowLayout()
        webTimeoutTask?.cancel()
        // Each call cancels the previous timer, so with checks made at 0 and at 3000 only the
        // second timer fires, 10000 after 3000.
        webTimeoutTask = Task.sleep(10000).onSuccess {
            // The flag is cleared only once the version field can no longer be found; while it is
            // found the timer re-arms itself indefinitely.
            if (BelrivioViewManager.tryToFindBELRIVIOVersionField() == null) {
                isActive = false
            } else {
                // version field still exists, so stay active
                resetTimeout()
            }
        }
    }

    /**
     * Used as the log tag by every method here.
     */
    val TAG: String = WebCommunicator::class.simpleName!!

    /**
     * checks if the active flag is set or the version field still exists
     * or any HTTP-Connection is open
     */
    fun isActive(): Boolean {
        // True if any one holds: a timer has not yet cleared the flag, the version field is
        // present, or the web server has an open connection.
        return isActive || (BelrivioViewManager.tryToFindBELRIVIOVersionField() != null) || (BELRIVIOWebServer.activeConnections > 0)
    }

    internal fun writeToBelrivioInputField(text: String) {
        GlobalScope.launch {
            writeMutex.withLock {
                // If no input field can be found, the text is dropped and nothing is queued or
                // retried.
                val inputField = BelrivioViewManager.tryToFindBELRIVIOInputField()
                if (inputField != null) {
                    val writeArgs = Bundle()
                    writeArgs.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
                    Log.w(TAG, "Writing in Belrivio Input field: $text")
                    inputField.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, writeArgs)
                    // The pause happens while writeMutex is still held, so consecutive writes are
                    // at least 100 ms apart.
                    Task.sleep(100.milliseconds).await()
                }
            }
        }
    }

    // region BELRIVIOEventHandler
    override fun didTouch(device: BELRIVIODevice, x: Double, y: Double, screen: Int, event: TouchEvent) {
        // Only the device and coordinates go into the message; screen and event are not passed on.
        writeToBelrivioInputField(WebEventParser.parseDidTouch(device, x, y).toString())
    }

    override fun didClickButton(device: BELRIVIODevice, sender: Button?, event: ButtonClickEvent) {
        writeToBelrivioInputField(WebEventParser.parseDidClickButton(device, sender).toString())
    }

    override fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int) {
        writeToBelrivioInputField(WebEventParser.parseBatteryLevelChanged(device, newBatteryLevel).toString())
    }

    override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) {
        writeToBelrivioInputField(WebEventParser.parseDidDisconnect(device, reason).toString())
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        writeToBelrivioInputField(WebEventParser.parseConnectAndInit(device).toString())
    }

    override fun didStartCharging(device: BELRIVIODevice) {
        writeToBelrivioInputField(WebEventParser.parseStartCharging(device).toString())
    }

    override fun didStopCharging(device: BELRIVIODevice) {
        writeToBelrivioInputField(WebEventParser.parseStopCharging(device).toString())
    }

    // endregion

    // region INIMMSTAConnectionManager.DeviceListUpdateDelegate

    override fun deviceUpdate(scanResult: BELRIVIODeviceScannerListener.SearchScanResult, action: INIMMSTAConnectionManager.DeviceListUpdateAction) {
        // A null from the parser means the update produces no message, and nothing is written.
        WebEventParser.parseDeviceUpdate(scanResult, action)?.toString()?.let {
            writeToBelrivioInputField(it)
        }
    }

    // endregion

    override fun softwareUpdateProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) {
        // Like the other event callbacks, progress is sent as a JSON string through the same
        // ordered write path.
        writeToBelrivioInputField(WebEventParser.parseSoftwareUpdateProgress(device, progress).toString())
    }
}
