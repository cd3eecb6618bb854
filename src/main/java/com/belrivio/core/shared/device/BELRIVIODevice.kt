package com.belrivio.core.shared.device

import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.data.popUntilMax
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.manager.HS50ScreenManager
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.settings.ConfigurationBundle
import com.belrivio.core.shared.settings.HS50Settings
import com.belrivio.core.shared.textprotocol.TextProtocolHandler
import com.belrivio.core.shared.textprotocol.UARTPacketMiddleware
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.protocol.CRPRequestResponseHandler
import com.belrivio.core.shared.textprotocol.request.ChangeTriggerModeRequest
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI
import com.belrivio.core.shared.uart.UARTBTServiceDefinition
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.Version
import com.belrivio.ruleExecutor.BarcodeRules
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.minutes
import com.soywiz.klock.seconds
import com.soywiz.korio.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Abstraction of a BELRIVIO device.
 * You may listen to the connection tasks for state management.
 */
open class BELRIVIODevice protected constructor(
        open var deviceScanner: BELRIVIODeviceScanner,
        open var scanRecord: BELRIVIODeviceScannerListener.SearchScanResult
) {
    /** Interface for the HS50 */
    open val api = TextProtocolAPI(this)

    /** BatteryLevel coming directly from the BLE device */
    var batteryLevel: Int = 100
        /**
         * Stays at 100 until the level is read during connect.
         */
        internal set

    /** The last scanEvents of this device */
    var lastScanEvents: AtomicVar<ArrayList<ScanEvent>> = AtomicVar(arrayListOf())

    /** Check if the device shall prefer reconnects, meaning the connection shall be retried after termination of a connection */
    open var prefersReconnect: Boolean = PREFERS_RECONNECT

    /** Check if this device shall prefer shutdown on charge */
    open var prefersShutdownOnCharge: Boolean = PREFERS_SHUTDOWN_ON_CHARGE

    /** Preference for TriggerMode */
    open var preferredTriggerMode: ChangeTriggerModeRequest.ScanTriggerMode = PREFERRED_TRIGGER_MODE
        set(value) {
            // The new value is always stored but sent to the device only once versions are known
            // and the protocol is 0.8 or later. Both modes are sent together, using the current
            // picking mode.
            if (field != value) {
                field = value
                api.getDeviceVersions().onSuccess {
                    if (it.protocolVersion >= Version("0.8")) {
                        api.changeTriggerMode(value, preferredPickingMode)
                    }
                }
            }
        }

    open var preferredPickingMode = PREFERRED_PICKING_MODE
        set(value) {
            // Same rule as preferredTriggerMode, sending the current trigger mode alongside the
            // new picking mode.
            if (field != value) {
                field = value
                api.getDeviceVersions().onSuccess {
                    if (it.protocolVersion >= Version("0.8")) {
                        api.changeTriggerMode(preferredTriggerMode, value)
                    }
                }
            }
        }

    /** Reconnect timeout */
    open var reconnectTimeout: TimeSpan = RECONNECT_TIMEOUT

    /** Connections with lower RSSI will be disconnected */
    open var maximumConnectRSSI: Int = MAXIMUM_CONNECT_RSSI

    /**
     * Entries are guarded by the AtomicVar lock and read through publicLog.
     */
    private var log: AtomicVar<ArrayList<String>> = AtomicVar(arrayListOf())

    /** The responsible manager for the device's screen */
    open val screen = HS50ScreenManager(this, null)
    open val allowHid: Boolean = false

    @Deprecated("Use screen instead", ReplaceWith("screen.rootLayout"), DeprecationLevel.WARNING)
    open var rootLayout: BelrivioLayout?
        get() = screen.rootLayout
        set(value) {
            screen.rootLayout = value
        }

    /** Barcode rules */
    open var barcodeRules: BarcodeRules? = null

    /** Decoder Board settings */
    open var hs50Settings: HS50Settings? = null
        set(value) {
            // Sends only on an actual change. Assigning an equal value sends nothing.
            if (field != value) {
                field = value
                sendDecoderBoardSettingsIfPossible()
            }
        }

    /** The task that is running when connecting */
    var connectTask: Task<Unit>? = null
        protected set
    
    /** How many successful connection attempts where made */
    var connectCount: Int = 0
        protected set

    /** The current connection attempt. Reset to 0 on successful connection */
    var connectionAttempt: Int = 0
        protected set

    /** Whether a connection task was successfully connected */
    var lastConnectionAttemptSuccessful: Boolean? = null
        /**
         * Setting true is the only way connectCount grows and connectionAttempt resets. Setting
         * false or null changes neither.
         */
        protected set(value) {
            field = value
            if (value == true) {
                connectCount += 1
                connectionAttempt = 0
            }
        }

    private var customConfiguration: ConfigurationBundle? = null

    /** Versions of the device (PP, Protocol, BLE...) */
    var deviceVersions: DeviceVersions? = null
        internal set

    /** Whether the device is charging */
    var isCharging: Boolean = false
        internal set

    /** Indicates if a connection attempt to the device is running */
    open val isConnecting: Boolean get() = connectTask?.isComplete == false

    /** States whether the device was previously connected and is currently searching to re-connect */
    open val isSearchingToReconnect: Boolean = false

    /**
     * Indicates whether the device is currently connected.
     * If this returns true the device is connected.
     */
    open val isConnected: Boolean get() = api.connected

    /** Screen information */
    var screenInfo: ScreenInfo? = null

    /**
     * Order matters: connected wins over connecting, which wins over searching to reconnect.
     */
    open val status: String get() = if (this.isConnected) {
        "Connected"
    } else if (this.isConnecting) {
        "Connecting..."
    } else if (this.isSearchingToReconnect) {
        "Disconnected. Searching to reconnect..."
    } else {
        "Disconnected"
    }

    fun setLayoutFor(timeout: TimeSpan, layout: BelrivioLayout, infoMap: Map<String, String> = mapOf(), continuation: ((Boolean) -> Unit)? = null) =
            screen.setLayoutFor(timeout, layout, infoMap, continuation)

    /**
     * Log entries are joined with "\n\r", followed by the protocol log of the API.
     */
    val publicLog: String
        get() = log.withLockBlocking { it.joinToString("\n\r") } + "\n" +
                "+++ProtocolLog:+++\n " + api.protocolLog

    /** Closes the connection to a BELRIVIO device. Returns a task which completes once the connection is closed. */
    open fun closeConnection(prefersReconnect: Boolean = true, reason: BluetoothDisconnectedException.Reason? = null) = Task {
        Log.d(TAG, "Closing connection... Reason: $reason; PrefersReconnect: $prefersReconnect")
        // Stored even when not connected, so the preference applies to later reconnect decisions.
        // The default is true.
        this@BELRIVIODevice.prefersReconnect = prefersReconnect
        if (api.connected) {
            api.closeConnection(reason).await()
        }
    }

    /**
     * Connects asynchronously to this device. Throws if connection fails for any reason.
     * If an exception occurs, the public log is logged.
     * Calls made while connecting await the same connection task.
     */
    open fun connectAsync(cancellationToken: CancellationToken? = null): Task<Unit> {
        return Task(cancellationToken) {
            // Only one connection attempt runs at a time. A new task starts only when none exists
            // or the previous one has completed, so concurrent callers await the same task.
            if (connectTask == null || connectTask?.isComplete == true) {
                // The whole attempt runs on the token of the caller that started it and is
                // cancelled after CONNECT_TIMEOUT (25 s). Tokens of later callers only cancel
                // their own wait at the await below.
                connectTask = Task<Unit>(cancellationToken) {
                    val task = this
                    val device = this@BELRIVIODevice

                    // Marked as failed up front so that any throw below leaves false. The attempt
                    // counter is reset to 0 only by the success path through the setter.
                    device.lastConnectionAttemptSuccessful = false
                    device.connectionAttempt += 1
                    device.log("*** Start Connecting to Device***")
                    val uartService: UARTServiceInterface = device.scanRecord.createConnectionAsync(task.cancellationToken).await()
                    try {
                        // Closes the link only while the attempt is still running. Once the task
                        // completes, isConnecting is false, so a later cancellation leaves an
                        // established connection open.
                        task.cancellationToken.listen {
                            if (device.isConnecting) {
                                uartService.closeConnection(
                                        if (it is CancellationException) {
                                            BluetoothDisconnectedException.Reason.CANCELLED_CONNECT
                                        } else {
                                            BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT
                                        }
                                )
                            }
                        }

                        // Abort if the connection attempt was cancelled during createConnection
                        task.cancellationToken.throwIfCancel()

                        // Init the UART text protocol with the BLE service
                        device.initConnectionFromBleServiceAsync(uartService, task.cancellationToken).await()

                        // Stored here because the later checks dereference deviceVersions with !!.
                        deviceVersions = device.api.getDeviceVersions().await()
                        // The communication module version is set before any further requests on
                        // this link.
                        uartService.communicationModuleVersion = deviceVersions!!.bleAppVersion

                        // Let the device blink for a while
                        if (deviceVersions!!.protocolVersion >= TextProtocolAPI.PROTOCOL_VERSION_BETA_CRP) {
                            // With LED_COLOR_AFTER_CONNECT_TIME at 10 s, each blink is on for 2500
                            // ms.
                            val onDuration = (LED_COLOR_AFTER_CONNECT_TIME / 4).millisecondsInt
                            // One millisecond shorter than the on time, e.g. 2499 ms.
                            val offDuration = ((LED_COLOR_AFTER_CONNECT_TIME / 4) - 1.milliseconds).millisecondsInt
                            val numBlinks = 4
                            val ledColor = Color.LED_COLOR_AFTER_CONNECT

                            device.api.triggerLEDBurst(numBlinks, onDuration, offDuration, ledColor).await()

                            device.api.setAllowShutdownOnDisconnect(false, task.cancellationToken).await()

                        }

                        // Get screen information
                        screenInfo = device.api.getScreenInfo(task.cancellationToken).await()

                        // The terminator is changed only for firmware version part 1.1 or later,
                        // and never for build number 410.
                        if (deviceVersions!!.firmwareVersion.versionPartVersion >= Version("1.1") &&
                                deviceVersions!!.firmwareVersion.buildNumber != 410) {

                            // The outcome is recorded both as an analytics property and as a
                            // tracked event.
                            val success = api.textProtocol.changeTerminator(0).await()
                            (Platform.analytics)["terminatorChanged"] = success
                            Platform.analytics.trackEvent("TERMINATOR_CHANGED", hashMapOf("changed" to if (success) {
                                "true"
                            } else {
                                "false"
                            }))
                        }

                        batteryLevel = device.api.getBatteryLevel(task.cancellationToken).await()

                        this@BELRIVIODevice.api.supportedFontFamilies = device.api.supportedFonts(task.cancellationToken).await()

                        // Queries the versions again rather than reusing deviceVersions.
                        Platform.analytics["HS50Version"] = device.api.getDeviceVersions(task.cancellationToken).await().toString()

                        // The delegate must be set before didAttach and sendToDeviceAsync, so the
                        // screen has a protocol to send through.
                        screen.delegate = api.screenUpdateProtocol

                        // compareTo returns -1 only below 0.10, so 0.10 and later enable
                        // prefetching. A null deviceVersions also yields a value other than -1 and
                        // takes this branch.
                        if (deviceVersions?.protocolVersion?.compareTo(Version("0.10")) != -1) {
                            screen.prefetchInvisibleScreens = true
                        } else {
                            screen.prefetchInvisibleScreens = false
                        }

                        screen.didAttach()
                        screen.sendToDeviceAsync(task.cancellationToken).await()

                        // Reached only after every step above succeeded. The setter also
                        // increments connectCount and resets connectionAttempt.
                        lastConnectionAttemptSuccessful = true
                        Log.d(TAG, "Device Connected")
                        // A third versions query, used only for this log line.
                        Log.d(TAG, "$device\n\t${device.api.getDeviceVersions().await().toString().replace("\n", "\n\t")}\n\n")
                    } catch (e: Throwable) {
                        // Every failure, including the unsupported-device check and the timeout,
                        // closes the UART link with a matching reason. It then logs the public log
                        // and rethrows, so awaiting callers see the original exception.
                        uartService.closeConnection(if (e is CancellationException) {
                            BluetoothDisconnectedException.Reason.CANCELLED_CONNECT
                        } else {
                            BluetoothDisconnectedException.Reason.DEVICE_FAILED_CONNECT
                        })
                        Platform.logInterface.e(TAG, device.publicLog)
                        throw e
                    }
                }.cancelAfter(CONNECT_TIMEOUT)
            }
            connectTask!!.await()
        }
    }

    /**
     * Common method for acting after a connection to a BLE service got obtained.
     * Builds the middleware, protocol handler and layers for textProtocol.
     */
    protected open fun initConnectionFromBleServiceAsync(uartService: UARTServiceInterface, cancellationToken: CancellationToken): Task<Unit> {
        return Task {
            val middleware = UARTPacketMiddleware(uartService)

            // The name check runs before the protocol handler is built. An unsupported device
            // fails the connect, and connectAsync then closes the UART link.
            if (!scanRecord.deviceName.startsWith("HS 50")) {
                throw TextProtocolAPI.UnsupportedAPIException("Only the BELRIVIO HS 50 is supported.")
            }

            val protocolHandler = CRPRequestResponseHandler(middleware)
            val textProtocol = TextProtocolHandler(middleware, protocolHandler, cancellationToken)

            // Attach first, then wait for protocol initialisation, so that API calls made after
            // this task succeed have an attached protocol.
            api.attach(textProtocol)
            api.textProtocol.initProtocolTask.await()
        }
    }

    @Deprecated("triggerSOS moved to API", replaceWith = ReplaceWith("api.triggerSOS()"))
    fun triggerSOS(): Task<Unit> = api.triggerSOS()

    /**
     * Convenience method to update the screen info provided to the layout.
     */
    @JvmOverloads
    fun setScreenInfoAsync(infoMap: Map<String, String>, clearOldInfo: Boolean = true):
            Task<Unit> = Task<Unit> {
        // time_spent is the wall time in milliseconds spent awaiting the screen update.
        val invocationTime = DateTime.now()
        screen.setScreenInfoAsync(infoMap, clearOldInfo = clearOldInfo).await()
        Platform.analytics.trackEvent(
                "UPDATE_SCREEN_INFO",
                hashMapOf<String, String>(
                        "time_spent" to (DateTime.now().unixMillis - invocationTime.unixMillis).toString(),
                        "parameter_count" to infoMap.size.toString()))
    }

    /**
     * The BelrivioLayout which should be rendered.
     */
    @JvmOverloads
    fun setLayout(layout: BelrivioLayout, infoMap: Map<String, String> = mapOf(),
                  clearOldInfo: Boolean = true): Task<BelrivioLayout> =
            screen.setLayout(layout, infoMap, clearOldInfo)

    @JvmOverloads
    fun setLayout(layout: String, infoMap: Map<String, String> = mapOf(),
                  clearOldInfo: Boolean = true): Task<BelrivioLayout> {
        Log.d(TAG, "Setting layout $layout with infos $infoMap")
        return setLayout(Platform.layoutInflater.parse(layout), infoMap, clearOldInfo)
    }

    /**
     * The Long timeout is interpreted as milliseconds.
     */
    @JvmOverloads
    fun setLayoutFor(timeout: Long, layout: BelrivioLayout,
                     infoMap: Map<String, String> = mapOf(),
                     continuation: ((Boolean) -> Unit)? = null)
            : Task<BelrivioLayout> =
            setLayoutFor(timeout.milliseconds, layout, infoMap, continuation)

    fun setLayoutFor(timeout: TimeSpan, layout: String,
                     infoMap: Map<String, String> = mapOf(),
                     continuation: ((Boolean) -> Unit)? = null): Task<BelrivioLayout> {
        return setLayoutFor(timeout, Platform.layoutInflater.parse(layout), infoMap, continuation)
    }

    /**
     * The Long timeout is interpreted as milliseconds.
     */
    @JvmOverloads
    fun setLayoutFor(timeout: Long, layout: String, infoMap: Map<String, String> = mapOf(),
                     continuation: ((Boolean) -> Unit)? = null): Task<BelrivioLayout> =
            setLayoutFor(timeout.milliseconds, layout, infoMap, continuation)

    /**
     * Obtain all compatibility issues which can easily be checked offline. They may still be wrong,
     * due to outdated HS50 info - but nevertheless they allow the user to acknowledge and proceed.
     */
    open fun compatibilityIssues(): Task<Set<CompatibilityIssue>> = Task<Set<CompatibilityIssue>> {
        val issues = mutableSetOf<CompatibilityIssue>()

        // Uses the same 0.8 threshold as the trigger-mode setters. Button mode alone never raises
        // this issue.
        if (preferredTriggerMode != ChangeTriggerModeRequest.ScanTriggerMode.Button
            && api.getDeviceVersions().await().protocolVersion < Version("0.8")) {
            issues += CompatibilityIssue.TRIGGER_MODE_TOUCH_UNSUPPORTED
        }

        // Check layout related CompatibilityIssues
        screen.rootLayout?.compatibilityIssue()?.await()?.let { issues += it }
        issues
    }

    /** Writes the passed string to the debug log and to the device's public log */
    internal fun log(s: String) {
        Log.d(TAG, s)
        // The list is guarded by the AtomicVar lock and trimmed with LOG_MAX_SCAN_EVENTS as its
        // bound after each append.
        log.withLockBlocking {
            it.add("[${DateTime.nowLocal()}] $s")
            it.popUntilMax(LOG_MAX_SCAN_EVENTS)
        }
    }

    /** Same as last of lastScanEvents */
    val lastScanEvent: ScanEvent?
        get() = lastScanEvents.withLockBlocking { it.lastOrNull() }

    /**
     * Sends the Decoder board settings if the device is connected and the HS50Settings are set.
     */
    protected fun sendDecoderBoardSettingsIfPossible(): Task<Unit> {
        return Task {
            // Short-circuit keeps deviceVersions!! from being evaluated while disconnected.
            // Settings below protocol 0.11 are not sent.
            if (isConnected && deviceVersions!!.protocolVersion >= Version("0.11")) {
                hs50Settings?.let {
                    // Commands are sent one after another, each awaited before the next. Null
                    // settings or a null command list send nothing.
                    it.decoderBoardSSICommands?.forEach {
                        Log.d(TAG, "Sent decoderboard SSI command: ${it.toHex()}")
                        api.sendSSICommandToDecoderBoard(it).await()
                    }
                }
            } else {
                Log.d(TAG, "Cannot send decoderboard Settings. Connected: $isConnected")
            }
        }
    }

    /** Address of the BELRIVIODevice, which is called when opening the Ble GATT connection. */
    val address get(): DeviceAddress = scanRecord.address

    override fun toString(): String {
        return scanRecord.deviceName + " (" +
                "$address) " +
                status
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("isConnecting", isConnecting)
        put("isConnected", isConnected)
        put("prefersReconnect", prefersReconnect)
        put("preferredPickingMode", preferredPickingMode.toString())
        put("preferredTriggerMode", preferredTriggerMode.toString())
        put("prefersShutdownOnCharge", prefersShutdownOnCharge.toString())
        put("isCharging", isCharging)
        put("allowHid", allowHid)
        put("batteryLevel", batteryLevel)
        put("status", status)
        put("address", address.toString())
        put("connectionCode", scanRecord.connectionCode?.toString())
        // True from the second successful connection on, e.g. connectCount 2.
        put("reconnect", connectCount > 1)
        // jsonString must hold a JSON object, otherwise jsonObject throws.
        put("decoderBoardSettings", hs50Settings?.let {
            Json.parseToJsonElement(it.jsonString).jsonObject
        } ?: JsonNull)
        put("rules", Json.encodeToJsonElement(barcodeRules))
    }

    companion object {
        /** Maximum number of entries kept in the device log. */
        const val LOG_MAX_SCAN_EVENTS = 100
        /** Whether shutdown should be issued, given a charger is connected, on disconnection. */
        val PREFERS_SHUTDOWN_ON_CHARGE = false
        /** The default RSSI connection preference. */
        const val MAXIMUM_CONNECT_RSSI = -80

        /** Specific service definition to use */
        val BT_SERVICE_DEFINITION = UARTBTServiceDefinition(
                serviceUUID = UUID("569a3101-b87f-490c-92cb-11ba5ea5167c"),
                // modemIn (host writes 1 when it can read) = "canRead" 4021, modemOut (device
                // notifies whether the host can write) = "canWrite" 4010, version = the readable
                // "loopbackRead" 4000, debug = the notifying "loopbackReadNotify" 4004. The
                // "loopbackWrite" 4001 is not used; no terminator characteristic is known.
                modemInUUID = UUID("569a4021-b87f-490c-92cb-11ba5ea5167c"),
                modemOutUUID = UUID("569a4010-b87f-490c-92cb-11ba5ea5167c"),
                readUUID = UUID("569a4002-b87f-490c-92cb-11ba5ea5167c"),
                writeUUID = UUID("569a4003-b87f-490c-92cb-11ba5ea5167c"),
                versionUUID = UUID("569a4000-b87f-490c-92cb-11ba5ea5167c"),
                debugUUID = UUID("569a4004-b87f-490c-92cb-11ba5ea5167c"))

        /** The log tag */
        val TAG = BELRIVIODevice::class.simpleName!!

        /** The default reconnect timeout. */
        val RECONNECT_TIMEOUT = 30.0.minutes
        /**
         * The basis for the post-connect blink durations, divided across four blinks.
         */
        val LED_COLOR_AFTER_CONNECT_TIME = 10.0.seconds

        /** Value representing the timeout on connect */
        val CONNECT_TIMEOUT = 25.0.seconds

        /**Default/Starting TriggerMode after connect */
        val PREFERRED_TRIGGER_MODE = ChangeTriggerModeRequest.ScanTriggerMode.ButtonAndTouch

        /**Default/Starting PickingMode after connect */
        val PREFERRED_PICKING_MODE = ChangeTriggerModeRequest.ScanPickingMode.DISABLED


        /**
         * Default for prefersReconnect: retry after a connection terminates.
         */
        val PREFERS_RECONNECT = true

    }
}
