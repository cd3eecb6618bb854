/*
 * Exposes the scanner connection service to React Native. Each @ReactMethod settles its JS
 * promise, either from a Task or from a direct check, and the BELRIVIOEventHandler overrides turn
 * device callbacks into JS events through NativeEventEmitterHelper. The device field is set in
 * didConnectAndInit and cleared in didDisconnect, and most settings methods read it, while
 * isConnected, the alerts, setCurrentTask and getSystemInfo go through
 * serviceConnection.currentDevice. getAvailableBarcodeRules must run before setBarcodeRule,
 * because the rule id is looked up in the list it builds; the chosen rules are kept and copied
 * onto a device when it starts connecting. Success and error alerts share one cancellation token
 * and one counter, and the counter decides when the LED goes back to its waiting color.
 */
package com.belrivio

import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import android.util.Base64

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.belrivio.barcode.Barcode
import com.belrivio.core.android.accessibilityservice.BelrivioAccessibilityService
import com.belrivio.core.android.accessibilityservice.BelrivioLayoutManager
import com.belrivio.core.android.device.parse
import com.belrivio.core.android.device.setLayout
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.android.textprotocol.setLEDColor
import com.belrivio.core.android.util.StreamUtils
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.layout.manager.HS50ScreenManager
import com.belrivio.core.shared.platform.BuildInfo
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.CloseableCallback
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.settings.HS50Settings
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.request.ChangeTriggerModeRequest
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.model.BarcodeScan
import com.belrivio.model.ButtonClick
import com.belrivio.model.Configuration
import com.belrivio.model.DeviceConnectionStatusChanged
import com.belrivio.model.DeviceUpdate
import com.belrivio.model.RuleConfigInfo
import com.belrivio.model.asWritableArray
import com.belrivio.model.SoftwareUpgradeStatusChanged
import com.belrivio.model.SystemInfo
import com.belrivio.ruleExecutor.BarcodeRules
import com.belrivio.utils.NativeEventEmitterHelper
import com.soywiz.klock.DateTime

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * React Native bridge to the BELRIVIO connection manager. The module is also the
 * BELRIVIOEventHandler for the connected device, and it forwards device callbacks to JS as events
 * through NativeEventEmitterHelper.
 */
class BELRIVIOConnectionManagerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), BELRIVIOEventHandler {
    /**
     * The running device search. Each new search cancels and replaces it, and cancelSearch clears
     * it, so at most one search stays tracked.
     */
    private var scanTask: Task<Unit>? = null
    /**
     * The pending connect attempt started by connectToDeviceAsync, or null when none is pending or
     * the last one has completed.
     */
    private var connectTask: Task<BELRIVIODevice>? = null
    /**
     * Rules picked by setBarcodeRule; null means no rules, both for the "No Rule" entry and for an
     * id that matches no entry. They are copied onto a device in didStartConnecting, and at once
     * if a device is already connected.
     */
    private var currentBarcodeRules: BarcodeRules? = null
    /**
     * Token of the newest alert. Starting another alert cancels it, which ends the earlier alert's
     * sleep at once.
     */
    private var alertCancellationToken: CancellationToken? = null
    /**
     * Alerts started but not yet completed, success and error together. For two overlapping alerts
     * it goes 1, 2, then back to 1 when the first ends (the LED stays as is) and 0 when the second
     * ends (the LED is reset).
     */
    private var showingAlertCount = 0
    /**
     * Completion listener for the current software update. It is closed before being replaced, so
     * repeated installs do not leave more than one listener from this module emitting the finish
     * event.
     */
    private var onSoftwareUpgradedCallback: CloseableCallback? = null
    /**
     * Rebuilt on each getAvailableBarcodeRules call. Before the first call it is empty, so
     * setBarcodeRule finds no entry and every id gives null rules.
     */
    private val availableRuleConfigs = mutableListOf<RuleConfigInfo>()

    /**
     * Set only in didConnectAndInit and cleared only by didDisconnect for the same instance; while
     * null, the settings methods reject with "No device connected".
     */
    internal var device: BELRIVIODeviceImpl? = null
    /**
     * While this is null, searching rejects, connecting rejects from inside its task, and the
     * status queries take their no-device answers.
     */
    internal var serviceConnection: BELRIVIOServiceConnection? = null
    /**
     * Removed from disk and reset to null by deleteSoftwareUpgradeCacheFile.
     */
    internal var softwareUpgradeCacheFile: File? = null
    /**
     * Read by installSoftwareUpgrade; reading it before any assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var currentFileInfo: FileInfo

    /**
     * React Native registers the module under this string, and JS looks it up by the same name in
     * NativeModules.
     */
    override fun getName(): String {
        return "BELRIVIOConnectionManagerModule"
    }

    /**
     * Binds the service with this module passed in as well; ServiceConnectionTaskHandler receives
     * the binding outcome together with the promise.
     */
    @ReactMethod
    fun initServiceConnection(promise: Promise) {
        BELRIVIOServiceConnection
            .bindServiceToActivity(reactApplicationContext, this)
            .onComplete(ServiceConnectionTaskHandler(this, promise))
    }

    @ReactMethod
    fun searchForBELRIVIODevices(promise: Promise) {
        // The previous search is cancelled first; its completion sees cancelled and resolves its
        // own promise with true.
        println("BELRIVIOConnectionManagerModule.searchForBELRIVIODevices(): Scanning...")
        scanTask?.cancel()
        try {
            // Evaluates to null when there is no service connection or connection manager. Each
            // device found or updated during the scan reaches JS as a DeviceUpdate event carrying
            // the list action and the scan result.
            scanTask =
                serviceConnection?.connectionManager?.searchForBELRIVIODevices { searchScanResult, deviceListUpdateAction ->
                    println(
                        "BELRIVIOConnectionManagerModule.searchForBELRIVIODevices(): ${deviceListUpdateAction}ing device ${searchScanResult.address}"
                    )
                    NativeEventEmitterHelper.sendEvent(
                        reactApplicationContext,
                        DeviceUpdate(deviceListUpdateAction, searchScanResult)
                    )
                }?.onComplete { search ->
                    // The search ends when it is cancelled (cancelSearch or a newer search), which
                    // resolves true, or when the scan fails, which rejects with its error.
                    try {
                        if (!search.cancelled) search.result
                        promise.resolve(true)
                    } catch (any: Throwable) {
                        promise.reject(any)
                    }
                }
            // A null task here means the search was never started, so the promise is rejected at
            // once instead of waiting for a completion that cannot come.
            if (scanTask == null) promise.reject(Exception("No service connection"))
        } catch (bluetoothException: BluetoothException) {
            // Covers a BluetoothException thrown synchronously while the search is being started;
            // failures after that arrive through onComplete.
            promise.reject(bluetoothException)
        }
    }

    @ReactMethod
    fun cancelSearch() {
        // Cancelling makes the search's onComplete see cancelled, so the promise still pending
        // from searchForBELRIVIODevices resolves with true.
        scanTask?.cancel()
        scanTask = null
    }

    @ReactMethod
    fun cancelConnect() {
        // DISCONNECTED is sent even when no connect was pending. A cancelled connect rethrows when
        // its result is read, so the connectToDeviceAsync promise rejects.
        connectTask?.cancel()
        connectTask = null
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            DeviceConnectionStatusChanged(DeviceConnectionStatusChanged.ConnectionStatus.DISCONNECTED)
        )
    }

    @ReactMethod
    fun getQRCodeBitmap(payload: String, size: Int, promise: Promise) {
        println("BELRIVIOConnectionManagerModule.getQRCodeBitmap(): starting...")
        try {
            // The payload is parsed into a connection code, and a payload it cannot parse throws
            // and lands in the reject below.
            val bluetoothConnectionCode = HS50ConnectionCode(payload)
            // The QR image is square: size is used for both width and height, and the encoded text
            // is the code's barcodeText, not the raw payload.
            val bmp = BarcodeEncoder().encodeBitmap(
                bluetoothConnectionCode.barcodeText,
                BarcodeFormat.QR_CODE,
                size,
                size
            )
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality argument of 100 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val byteArray = stream.toByteArray()
            // Base64.DEFAULT inserts line breaks into the output, so the string JS receives can
            // contain newlines.
            val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
            promise.resolve(encoded);
        } catch (exception: Exception) {
            println("BELRIVIOConnectionManagerModule.getQRCodeBitmap() - ERROR: $exception")
            promise.reject(exception)
        }
    }

    /**
     * Only one connect task is tracked at a time. A pending connect is cancelled before the new
     * one starts, and the field is cleared once its connect completes. The field is set before
     * this returns, so a cancelConnect right after it cancels this connect; func runs inside the
     * task, so its errors (e.g. a wrong code) reject the promise.
     */
    private fun connectToDeviceAsync(promise: Promise, func: () -> Task<BELRIVIODevice>) {
        // connectTask is assigned synchronously in the next statement, which is what lets
        // cancelConnect reach a connect that is still starting.
        connectTask?.cancel()
        connectTask = Task<BELRIVIODevice> {
            // Suspends until the connect task finishes, so onComplete runs only after the
            // connection attempt has ended; cancelling this task cancels it.
            func().cancelOn(it).await()
        }.onComplete {
            try {
                // The identity check keeps a newer connect tracked: if connect B replaced A and A
                // completes afterwards, the field stays on B.
                if (connectTask === it) connectTask = null
                // Throws the error of a failed or cancelled connect, which rejects the promise.
                it.result
                println("BELRIVIOConnectionManagerModule.connectToDeviceAsync().onComplete: Connected to device $device")
                promise.resolve(true)
            } catch (any: Throwable) {
                println("BELRIVIOConnectionManagerModule.connectToDeviceAsync().onComplete: - exception caught $any")
                promise.reject(any);
            }
        }
    }

    /**
     * With no service connection, the !! inside func throws inside the task, so the promise
     * rejects instead of the call throwing to JS.
     */
    @ReactMethod
    fun connectToAddress(address: String, promise: Promise) {
        println("BELRIVIOConnectionManagerModule.connectToAddress(): Connecting to address $address")
        // The device-found handler is given the module, so it can call back into it while the
        // connect is running.
        connectToDeviceAsync(promise) {
            serviceConnection?.connectionManager!!.connectAsync(
                BluetoothDeviceMacAddress(address),
                null,
                ConnectToAddressDeviceFoundHandler(this@BELRIVIOConnectionManagerModule)
            )
        }
    }

    @ReactMethod
    fun connectToQRCode(qrCode: String, promise: Promise) {
        // The QR text is parsed inside func, so a malformed code rejects through
        // connectToDeviceAsync's completion.
        println("BELRIVIOConnectionManagerModule.connectToQRCode(): Connecting to QR Code $qrCode")
        connectToDeviceAsync(promise) {
            serviceConnection?.connectionManager!!.connectAsync(
                HS50ConnectionCode(qrCode),
                null,
                ConnectToQRCodeDeviceFoundHandler(this@BELRIVIOConnectionManagerModule)
            )
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            // With no device the safe call does nothing, and the promise still resolves true.
            device?.closeConnection(false)
            promise.resolve(true)
        } catch (any: Exception) {
            promise.reject(any)
        }
    }

    /**
     * The counter is raised before the task starts, so an earlier alert that finishes meanwhile
     * cannot bring it to 0 and reset the LED while this alert runs.
     */
    @ReactMethod
    fun showSuccessAlert(message: String, scanResult: String, delay: Int, promise: Promise) {
        showingAlertCount++
        alertCancellationToken?.cancel()
        val alertToken = CancellationToken()
        alertCancellationToken = alertToken
        Task {
            // With no service connection or no current device, this throws inside the task. That
            // failure goes to the handler registered with onError; the onComplete block runs for
            // both outcomes, so it only resets the LED and the promise resolves in onSuccess.
            val device = serviceConnection!!.currentDevice!!
            // The LED change is awaited before the screen is switched, so the color is set first.
            device.api.setLEDColor(
                ContextCompat.getColor(reactContext, R.color.colorScanCorrect)
            ).await()

            // whenTasks waits for both tasks, so the alert lasts at least `delay` even when
            // the screen updates finish sooner.
            val task =
                Task.whenTasks(
                    listOf(
                        // One call sets the screen and its message, so the message is sent to
                        // this screen before it shows (two concurrent calls could send it later).
                        device.screen.setScreenActive(HS50ScreenManager.SCREEN_SUCCESS, mapOf("text" to message)),
                        // A later alert cancels this wait, so the earlier alert ends at once.
                        Task.sleep(delay.toLong()).cancelOn(alertToken)
                    )
                ).onComplete(ShowSuccessAlertScreenCallback(device))

            // Waiting here makes the outer task, and so the counter decrement and the promise,
            // finish only after both the screen and the delay are done.
            task.await()
        }.onComplete {
            // onComplete runs after success, failure and cancellation alike, so every increment
            // above is matched by one decrement.
            showingAlertCount--
            if (showingAlertCount == 0) {
                // The reset is not awaited; if the device has disconnected meanwhile, the safe
                // calls skip it.
                serviceConnection?.currentDevice?.api?.let { api ->
                    api.setLEDColor(
                        ContextCompat.getColor(reactContext, R.color.colorWaitingForScan)
                    )
                }
            }
        }.onSuccess { promise.resolve(true) }.onError(ShowSuccessAlertErrorCallback(promise))
    }

    /**
     * Same flow as showSuccessAlert with the wrong-scan color, the error screen and the error
     * callbacks. The counter and token are shared, so an error alert cuts short a running success
     * alert and the other way round.
     */
    @ReactMethod
    fun showErrorAlert(message: String, scanResult: String, delay: Int, promise: Promise) {
        showingAlertCount++
        alertCancellationToken?.cancel()
        val alertToken = CancellationToken()
        alertCancellationToken = alertToken
        Task {
            // Either !! failing throws inside the task; the failure goes to
            // ShowErrorAlertErrorCallback, and the LED is still reset once the counter reaches 0.
            val device = serviceConnection!!.currentDevice!!
            device.api.setLEDColor(
                ContextCompat.getColor(reactContext, R.color.colorScanWrong)
            ).await()

            val task =
                Task.whenTasks(
                    listOf(
                        // One call sets the screen and its message, so the message is sent to
                        // this screen before it shows (two concurrent calls could send it later).
                        device.screen.setScreenActive(HS50ScreenManager.SCREEN_ERROR, mapOf("text" to message)),
                        // A later alert cancels this wait, so the earlier alert ends at once.
                        Task.sleep(delay.toLong()).cancelOn(alertToken)
                    )
                ).onComplete(ShowErrorAlertScreenCallback(device))

            task.await()
        }.onComplete {
            showingAlertCount--
            if (showingAlertCount == 0) {
                serviceConnection?.currentDevice?.api?.let { api ->
                    api.setLEDColor(
                        ContextCompat.getColor(reactContext, R.color.colorWaitingForScan)
                    )
                }
            }
        }.onSuccess { promise.resolve(true) }.onError(ShowErrorAlertErrorCallback(promise))
    }

    @ReactMethod
    fun getSystemInfo(promise: Promise) {
        // toMutableList builds a new list, so adding the app entry leaves
        // Platform.buildInfo.components unchanged.
        val components = Platform.buildInfo.components.toMutableList()
        // The app's own entry is built from fixed values, apart from its name, which is the
        // app_name resource followed by " App".
        components.add(
            BuildInfo.ComponentInfo(
                "${reactContext.resources.getString(R.string.app_name)} App",
                "com.belrivio",
                "release",
                false,
                "5.3.2",
                3711,
                DateTime(1633951323568L)
            )
        )

        val systemInfo = SystemInfo(components)

        // When a device is connected, the promise is resolved by the device-versions handler. Otherwise it
        // resolves right away with the build components only.
        if (serviceConnection != null && serviceConnection!!.isConnected)
            // The elvis also fires when device.api is null, because the safe-call chain then gives
            // null, so the promise always resolves in some branch.
            serviceConnection?.let { connection ->
                connection.currentDevice?.let { device ->
                    device.api?.getDeviceVersions()
                        ?.onSuccess(GetSystemInfoSuccessHandler(systemInfo, promise))
                        ?.onError(GetSystemInfoErrorHandler(promise))
                } ?: promise.resolve(systemInfo.asWritableMap())
            }
        else
            promise.resolve(systemInfo.asWritableMap())
    }

    /**
     * The result lists the selectable rule sets in display order; setBarcodeRule later matches
     * against the ids in this list.
     */
    @ReactMethod
    @Throws(IOException::class)
    fun getAvailableBarcodeRules(promise: Promise) {
        // This entry has a null id, so setBarcodeRule(null) matches it through ==, as long as no
        // earlier entry also has a null id, and sets no rules.
        val noRulesRuleConfig = RuleConfigInfo(
            configuration = Configuration(
                id = null,
                name = "No Rule",
                prettyCode = "Input \u2192 Input"
            ),
            rules = null
        )
        // Any failure while reading or parsing belrivio_rules gives null, and the method then falls
        // back to default_rules.
        val barcodeRules = try {
            // use closes the raw stream both after a successful parse and when parsing throws.
            reactContext.resources.openRawResource(R.raw.belrivio_rules)
                .use { stream ->
                    val rulesJson = StreamUtils.convertStreamToString(stream)
                    BarcodeRules.fromString(rulesJson)
                }
        } catch (e: Throwable) {
            null
        }

        // Clearing first keeps repeated calls from adding entries twice.
        availableRuleConfigs.clear()
        availableRuleConfigs.add(noRulesRuleConfig)
        // Bundled rules present: the list becomes [configured rules, No Rule], with the
        // configuration entry put at index 0.
        if (barcodeRules != null) {
            reactContext.resources.openRawResource(R.raw.configuration)
                .use { inputStream ->
                    val configurationJson = StreamUtils.convertStreamToString(inputStream)
                    val configuration =
                        Json(builderAction = AvailableBarcodeRulesConfigBuilder).decodeFromString<Configuration>(
                            configurationJson
                        )
                    availableRuleConfigs.add(
                        0,
                        RuleConfigInfo(configuration, barcodeRules)
                    )
                }
        } else {
            // No usable bundled rules: the list becomes No Rule followed by every entry from
            // default_rules, in file order.
            val additionalRuleConfigs =
                reactContext.resources.openRawResource(R.raw.default_rules)
                    .use { inputStream ->
                        val rulesJson = StreamUtils.convertStreamToString(inputStream)
                        Json(builderAction = DefaultBarcodeRulesConfigBuilder)
                            .decodeFromString<List<RuleConfigInfo>>(
                                rulesJson
                            )
                    }
            availableRuleConfigs.addAll(additionalRuleConfigs)
        }

        promise.resolve(
            availableRuleConfigs.asWritableArray()
        )
    }

    @ReactMethod
    fun setBarcodeRule(ruleId: String?, promise: Promise) {
        // An id found in no entry gives null rules, which is the same as choosing No Rule.
        val ruleConfig =
            availableRuleConfigs.firstOrNull { it.configuration.id == ruleId }

        currentBarcodeRules = ruleConfig?.rules
        val device = device
        // Without a connected device the rules are only stored, for didStartConnecting to apply on
        // the next connection, and the promise resolves true.
        if (device != null && device.isConnected) {
            device.barcodeRules = currentBarcodeRules
            // The compatibility check runs after the new rules are on the device;
            // SetBarcodeRuleIssuesHandler receives the device, the module and the promise.
            device.compatibilityIssues()
                .onSuccess(SetBarcodeRuleIssuesHandler(device, this, promise)).onError {
                    println("BELRIVIOConnectionManagerModule.setBarcodeRule() ERROR checking compat issues: $it")
                    promise.reject(it)
                }
        } else promise.resolve(true)
    }

    @ReactMethod
    fun compatibilityIssues(promise: Promise) {
        println("BELRIVIOConnectionManagerModule.compatbilityIssues() of device $device")
        // Rejects only when device is null; otherwise the handlers settle the promise with the
        // check's outcome.
        device?.compatibilityIssues()?.onSuccess(CompatibilityIssuesSuccessHandler(promise))
            ?.onError(CompatibilityIssuesErrorHandler(promise)) ?: promise.reject(Exception("No device connected"))
    }

    @ReactMethod
    fun isShutdownWhileChargingEnabled(promise: Promise) {
        // device is a mutable property, so Kotlin cannot smart-cast it; copying it into a local
        // val allows the non-null access below.
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // The value the device currently holds is returned; no request is sent.
                promise.resolve(device.prefersShutdownOnCharge)
            }
        }
    }

    @ReactMethod
    fun setShutdownWhileCharging(enabled: Boolean, promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // Only the device property is changed here; the promise resolves true straight
                // after the assignment.
                device.prefersShutdownOnCharge = enabled
                promise.resolve(true)
            }
            else -> promise.reject(Exception("Device not connected, please make sure it is connected."))
        }
    }

    @ReactMethod
    fun isTouchScreenToScanEnabled(promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // Only ButtonAndTouch counts as enabled; every other trigger mode gives false.
                val touchEnabled =
                    device.preferredTriggerMode ==
                            ChangeTriggerModeRequest.ScanTriggerMode.ButtonAndTouch

                promise.resolve(touchEnabled)
            }
        }
    }

    @ReactMethod
    fun setTouchScreenToScan(enabled: Boolean, promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // true selects ButtonAndTouch and false selects Button, the two modes
                // isTouchScreenToScanEnabled tells apart.
                device.preferredTriggerMode =
                    when {
                        enabled -> ChangeTriggerModeRequest.ScanTriggerMode.ButtonAndTouch
                        else -> ChangeTriggerModeRequest.ScanTriggerMode.Button
                    }
                promise.resolve(true)

                // The promise has already resolved. When the root layout's name contains "Scan
                // Now" or "Accessibility Start", the begin-scan layout is set again; any other
                // layout is left as it is.
                when {
                    device?.screen?.rootLayout?.name?.contains("Scan Now") == true -> {
                        BelrivioLayoutManager.setBeginScanLayout()
                    }
                    device?.screen?.rootLayout?.name?.contains("Accessibility Start") == true -> {
                        BelrivioLayoutManager.setBeginScanLayout()
                    }
                }
            }

            else -> promise.reject(Exception("Device not connected, please make sure it is connected."))
        }
    }

    @ReactMethod
    fun isPickingListModeEnabled(promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // Only ENABLED counts as on; every other picking mode gives false.
                val pickingListEnabled =
                    device.preferredPickingMode ==
                            ChangeTriggerModeRequest.ScanPickingMode.ENABLED

                promise.resolve(pickingListEnabled)
            }
        }
    }

    @ReactMethod
    fun setPickingListMode(enabled: Boolean, promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // true maps to ENABLED and false to DISABLED; the promise resolves true straight
                // after.
                device.preferredPickingMode =
                    when {
                        enabled -> ChangeTriggerModeRequest.ScanPickingMode.ENABLED
                        else -> ChangeTriggerModeRequest.ScanPickingMode.DISABLED
                    }
                promise.resolve(true)
            }

            else -> promise.reject(Exception("Device not connected, please make sure it is connected."))
        }
    }

    @ReactMethod
    fun exportLogs(promise: Promise) {
        val connectionManager = serviceConnection?.connectionManager
        // The connection manager is passed even when it is null; the export handlers settle the
        // promise.
        Log.exportLogToFile(connectionManager).onSuccess(
            ExportLogsSuccessHandler(promise)
        ).onError(ExportLogsErrorHandler(promise))
    }

    @ReactMethod
    fun setCurrentTask(task: ReadableMap, promise: Promise) {
        // The row, product and serial values are sent together as one map. A null value for any of
        // them throws before anything is sent; with no current device the promise rejects.
        serviceConnection?.currentDevice?.setScreenInfoAsync(
            hashMapOf(
                "row" to task.getString("row")!!,
                "product" to task.getString("product")!!,
                "serial" to task.getString("serial")!!
            )
        )?.onComplete(SetCurrentTaskSuccessCallback(promise))
            ?.onError(SetCurrentTaskErrorCallback(promise)) ?: promise.reject(Exception("No device connected"))
    }

    @ReactMethod
    fun isBELRIVIODeviceConnected(promise: Promise) {
        // Uses serviceConnection.currentDevice, not the device field, so it can differ from what
        // the settings methods see.
        promise.resolve(isConnected())
    }

    @ReactMethod
    fun isHIDSupportMissing(promise: Promise) {
        // True only when a device is connected, HID is in use (or there is no connection manager),
        // the current device is an BELRIVIOHidDeviceImpl, and allowHid is false. In every other
        // case the answer is false.
        if (isConnected() && (serviceConnection?.connectionManager == null || serviceConnection?.connectionManager?.shouldConnectWithHID == true)) {
            val hidDevice =
                serviceConnection?.currentDevice as? BELRIVIOHidDeviceImpl
            promise.resolve(hidDevice != null && !hidDevice.allowHid)
        } else {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isAccessibilityServiceEnabled(promise: Promise) {
        // Resolves with whatever BelrivioAccessibilityService.isEnabled reports for this context.
        promise.resolve(BelrivioAccessibilityService.isEnabled(reactContext))
    }

    @ReactMethod
    fun openAccessibilitySettings(promise: Promise) {
        try {
            // The settings screen opens only while the service is off. The promise resolves true
            // in both cases, and also when there is no current activity.
            if (!BelrivioAccessibilityService.isEnabled(reactContext)) {
                val accessibilitySettingsIntent =
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                currentActivity?.startActivity(accessibilitySettingsIntent)
            }
            promise.resolve(true)
        } catch (any: Throwable) { // use Throwable so we see Errors as well
            promise.reject(any)
        }
    }

    @ReactMethod
    fun openLocationSettings(promise: Promise) {
        try {
            val locationSettingsIntent =
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // Without a current activity nothing opens, but the promise still resolves true.
            currentActivity?.startActivity(locationSettingsIntent)
            promise.resolve(true)
        } catch (any: Throwable) { // use Throwable so we see Errors as well
            promise.reject(any)
        }
    }

    @ReactMethod
    fun validateSoftwareUpgradeFile(filePath: String, promise: Promise) {
        if (isConnected() == false) {
            promise.reject(Exception("No device connected"))
        } else {
            println("BELRIVIOConnectionManagerModule.validateSoftwareUpgradeFile() Validating software file $filePath")

            // currentActivity!! throws synchronously when no activity is attached, before any task
            // starts.
            val context = currentActivity!!.baseContext

            // The three-argument overload runs inside a Task; anything it throws goes to the error
            // callback, which also gets the module and the context.
            Task {
                validateSoftwareUpgradeFile(filePath, context, promise)
            }.onError(ValidateSoftwareUpgradeFileErrorCallback(module = this, promise, context))
        }
    }

    @ReactMethod
    fun installSoftwareUpgrade(selectedComponents: ReadableArray) {
        // One entry per selected item, read from its "name" key; these names filter the update
        // components below.
        val names = (0 until selectedComponents.size())
            .map { selectedComponents.getMap(it)?.getString("name") }

        // Only a ReleaseFileInfo provides update components. For any other FileInfo the cast gives
        // null, and null is what sendToDeviceAsync receives.
        device?.softwareUpdateManager?.softwareUpdateFactory?.sendToDeviceAsync(
            (currentFileInfo as? ReleaseFileInfo)
                ?.updateComponents
                ?.filter { names.contains(it.name) }
        )

        // Tracking starts straight after the send is started, without waiting for it to finish.
        startTrackingSoftwareUpgradeProgress()
    }

    @ReactMethod
    fun triggerSOS(promise: Promise) {
        val device = device
        when {
            device == null -> {
                promise.reject(Exception("No device connected"))
            }
            device != null -> {
                // The SOS request is sent and the service error layout is set right away, without
                // waiting for the SOS result.
                device.api.triggerSOS()
                    .onSuccess(TriggerSosSuccessCallback(promise))
                    .onError(TriggerSosErrorCallback(promise))

                device.setLayout(R.raw.nimmstaservicelayout_service_error)
            }
        }
    }

    @ReactMethod
    fun isHighPriorityDisabledAutomatically(promise: Promise) {
        // This and the next four methods forward to the platform's highPriorityHandler. The two
        // that change state resolve true once the call returns.
        promise.resolve(AndroidPlatform.platform.highPriorityHandler.isHighPriorityDisabledAutomatically)
    }

    @ReactMethod
    fun shouldSupportHighPriority(promise: Promise) {
        promise.resolve(AndroidPlatform.platform.highPriorityHandler.shouldSupportHighPriority())
    }

    @ReactMethod
    fun markHighPriorityNotSupported(promise: Promise) {
        AndroidPlatform.platform.highPriorityHandler.markHighPriorityNotSupported()
        promise.resolve(true)
    }

    @ReactMethod
    fun canChangeHighPriorityMode(promise: Promise) {
        promise.resolve(AndroidPlatform.platform.highPriorityHandler.canChangeHighPriorityMode())
    }

    @ReactMethod
    fun reenableHighPriority(promise: Promise) {
        AndroidPlatform.platform.highPriorityHandler.reenableHighPriority()
        promise.resolve(true)
    }

    @ReactMethod
    fun minimizeApp() {
        // moveTaskToBack(true) sends the whole task to the background even when this activity is
        // not its root; no result is returned to JS.
        reactApplicationContext.currentActivity?.moveTaskToBack(true)
    }

    override fun didStartConnecting(device: BELRIVIODevice) {
        // Rules and settings are put on the device before the CONNECTING event is sent. An empty
        // hs50_settings resource leaves the device's settings as they were.
        super.didStartConnecting(device)
        println("BELRIVIOConnectionManagerModule.didStartConnecting() to device $device.")

        // set the barcode rules and settings
        device.barcodeRules = currentBarcodeRules
        reactContext.resources.openRawResource(R.raw.hs50_settings).use { inputStream ->
            val settings = StreamUtils.convertStreamToString(inputStream)
            if (settings.length > 0) {
                device.hs50Settings = HS50Settings(settings)
            }
        }

        // send status update to JS
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            DeviceConnectionStatusChanged(DeviceConnectionStatusChanged.ConnectionStatus.CONNECTING)
        )
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        super.didConnectAndInit(device)
        // The device field is assigned only here, once the connection is set up. The cast requires
        // the device to be an BELRIVIODeviceImpl.
        this.device = device as BELRIVIODeviceImpl
        println("BELRIVIOConnectionManagerModule.didConnectAndInit() to device $device.")

        // Both layouts are parsed from raw resources and assigned before the CONNECTED event
        // reaches JS.
        device.screen.successLayout =
            Platform.layoutInflater.parse(R.raw.nimmstalayout_success)
        device.screen.errorLayout =
            Platform.layoutInflater.parse(R.raw.nimmstalayout_error)

        // send status update to JS
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            DeviceConnectionStatusChanged(DeviceConnectionStatusChanged.ConnectionStatus.CONNECTED)
        )
    }

    override fun didDisconnect(
        device: BELRIVIODevice,
        reason: BluetoothDisconnectedException.Reason
    ) {
        // Only this device's own instance is cleared, so a late disconnect from an older device
        // keeps a newer connection's field.
        super.didDisconnect(device, reason)
        println("BELRIVIOConnectionManagerModule.didDisconnect() from device $device. Reason ${reason.name}")
        // Later calls find no device until one connects again.
        if (this.device === device) this.device = null
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            DeviceConnectionStatusChanged(DeviceConnectionStatusChanged.ConnectionStatus.DISCONNECTED)
        )

        // show the connection screen again unless the disconnect was a handover or intended by the user
        if (!reason.isHandover && !reason.userIntended) {
            serviceConnection?.displayConnectionActivity()
        }
    }

    override fun didClickButton(
        device: BELRIVIODevice,
        sender: Button?,
        event: ButtonClickEvent
    ) {
        super.didClickButton(device, sender, event)
        println("BELRIVIOConnectionManagerModule.didClickButton(): button ${sender?.name} clicked")
        // JS receives only the button's name.
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            ButtonClick(sender?.name!!)
        )
    }

    override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent) {
        super.didScanBarcode(device, barcode, event)
        println("BELRIVIOConnectionManagerModule.didScanBarcode(): Scanned barcode (raw: ${barcode.originalBarcode}, processed: $barcode)")
        // JS receives the processed barcode; the original value appears only in the log line.
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            BarcodeScan(barcode.barcode)
        )
    }

    override fun softwareUpdateProgress(device: BELRIVIODevice, progress: SoftwareUpdateProgress) {
        super.softwareUpdateProgress(device, progress)
        println("BELRIVIOConnectionManagerModule.softwareUpgradeProgress(): Received software upgrade progress event $progress")
        // Percent, remaining seconds (converted with toInt) and the sending flag are sent as an
        // IN_PROGRESS status.
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            SoftwareUpgradeStatusChanged(
                SoftwareUpgradeStatusChanged.SoftwareUpgradeStatus.IN_PROGRESS,
                progress.progressPercent,
                progress.remainingTimeInSec.toInt(),
                progress.isSending
            )
        )
    }

    /**
     * True only when there is a current device and it reports isConnected as true; a missing
     * service connection gives false.
     */
    private fun isConnected(): Boolean {
        return serviceConnection?.currentDevice != null && serviceConnection?.currentDevice?.isConnected == true
    }

    internal fun didFindDevice(searchScanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
        // The connection code is preferred over the address, but either one is used only in the
        // log; JS gets just a CONNECTING status.
        val deviceAddress =
            searchScanResult.connectionCode ?: searchScanResult.address
        println("BELRIVIOConnectionManagerModule.didFindDevice(): Found device $deviceAddress")
        NativeEventEmitterHelper.sendEvent(
            reactApplicationContext,
            DeviceConnectionStatusChanged(DeviceConnectionStatusChanged.ConnectionStatus.CONNECTING)
        )
    }

    private fun startTrackingSoftwareUpgradeProgress() {
        // Without a running update task nothing is sent and no listener is registered.
        val softwareUpdateTask =
            device?.softwareUpdateManager?.softwareUpdateFactory?.softwareUpdateTask

        if (softwareUpdateTask != null) {
            device?.softwareUpdateManager?.softwareUpdateProgress?.let {
                // The current progress is sent at once, so JS gets a value before the next
                // progress callback.
                softwareUpdateProgress(device!!, it) // call callback with current progress
            }

            onSoftwareUpgradedCallback?.close()
            onSoftwareUpgradedCallback =
                device?.softwareUpdateManager?.softwareUpdateFactory?.onUpdateComplete { deviceSoftwareUpdateStatus ->
                    try {
                        // Reading result rethrows a failed update, which turns the event into
                        // FINISHED_ERROR.
                        deviceSoftwareUpdateStatus.result
                        println("BELRIVIOConnectionManagerModule.startTrackingSoftwareUpgradeProgress(): Successfully upgraded the device software")
                        NativeEventEmitterHelper.sendEvent(
                            reactApplicationContext,
                            SoftwareUpgradeStatusChanged(
                                SoftwareUpgradeStatusChanged.SoftwareUpgradeStatus.FINISHED_SUCCESS
                            )
                        )
                    } catch (any: Throwable) {
                        println("BELRIVIOConnectionManagerModule.startTrackingSoftwareUpgradeProgress(): Failed to upgrade the device software")
                        NativeEventEmitterHelper.sendEvent(
                            reactApplicationContext,
                            SoftwareUpgradeStatusChanged(
                                SoftwareUpgradeStatusChanged.SoftwareUpgradeStatus.FINISHED_ERROR
                            )
                        )
                    }
                }
        }
    }

    internal fun deleteSoftwareUpgradeCacheFile() {
        // The field goes back to null only when the file existed; a delete failure is passed to
        // handle and the field is still cleared.
        if (softwareUpgradeCacheFile != null && softwareUpgradeCacheFile!!.exists()) {
            try {
                softwareUpgradeCacheFile!!.delete()
            } catch (any: Throwable) {
                handle(any)
            }
            softwareUpgradeCacheFile = null
        }
    }

    companion object {
        /**
         * Compile-time constant on the companion, readable without a module instance; its value is
         * 100,000,000.
         */
        const val SOFTWARE_UPGRADE_MAX_FILE_SIZE = 100000000
    }
}
