/*
 * Exposes a device's text-protocol commands as cancellable Task calls, each sending a request
 * through the attached TextProtocolHandler and awaiting its response. Most calls first fetch the
 * device versions, which are cached for fifteen minutes, and use the protocol version either to
 * refuse the call with UnsupportedAPIException or to pick an older request form or a fixed
 * fallback value. attach must run before any request. detach drops the handler, records the
 * disconnect reason and clears the cached versions and screen info, so the next connection queries
 * them again. Handler callbacks for connect, disconnect, errors and events are passed on to the
 * optional delegate.
 */
package com.belrivio.core.shared.textprotocolapi

import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException.Reason
import com.belrivio.core.shared.layout.font.Bahnschrift_SemiBold
import com.belrivio.core.shared.layout.font.Bahnschrift_SemiLight
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.layout.font.LiberationMono
import com.belrivio.core.shared.layout.manager.ILayoutUpdateDelegate
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.TextProtocolHandler
import com.belrivio.core.shared.textprotocol.TextProtocolHandler.TextProtocolHandlerDelegate
import com.belrivio.core.shared.textprotocol.action.BeeperBurst
import com.belrivio.core.shared.textprotocol.action.LEDBurst
import com.belrivio.core.shared.textprotocol.action.VibratorBurst
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.ScanEventCompanion
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.AckRequest
import com.belrivio.core.shared.textprotocol.request.BeeperRequest
import com.belrivio.core.shared.textprotocol.request.ChangeTriggerModeRequest
import com.belrivio.core.shared.textprotocol.request.DecoderBoardSSICommandRequest
import com.belrivio.core.shared.textprotocol.request.LEDBurstRequest
import com.belrivio.core.shared.textprotocol.request.LEDRequest
import com.belrivio.core.shared.textprotocol.request.MultiBurstRequest
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.request.ScreenInfoRequest
import com.belrivio.core.shared.textprotocol.request.SoftwarePackageRequest
import com.belrivio.core.shared.textprotocol.request.TriggerImagerRequest
import com.belrivio.core.shared.textprotocol.request.VersionsRequest
import com.belrivio.core.shared.textprotocol.request.VibratorRequest
import com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand.DecoderBoardSSICommand
import com.belrivio.core.shared.textprotocol.response.AckResponse
import com.belrivio.core.shared.textprotocol.response.BatteryResponse
import com.belrivio.core.shared.textprotocol.response.DecoderBoardSSICommandResponse
import com.belrivio.core.shared.textprotocol.response.DeviceInfo
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.textprotocol.response.GenericStringResponse
import com.belrivio.core.shared.textprotocol.response.Response
import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import com.belrivio.core.shared.textprotocol.response.UpdateStatusResponse
import com.belrivio.core.shared.textprotocolapi.softwareupdate.SoftwareFileContext
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.belrivio.core.shared.util.BleFwVersion
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toEncodedMessage
import com.soywiz.klock.DateTime
import com.soywiz.klock.minutes
import com.soywiz.klock.seconds
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.lang.substr
import kotlin.math.roundToInt

/**
 * Implements the handler's delegate, so it receives the handler's callbacks once the
 * textProtocolHandler setter wires it in.
 */
class TextProtocolAPI(internal val device: BELRIVIODevice) : TextProtocolHandlerDelegate {

    /**
     * Open so subtypes can be thrown. The message always starts with the fixed prefix followed by
     * the given api text, which sendSoftwarePackage uses for a whole sentence rather than a method
     * name.
     */
    open class UnsupportedAPIException(api: String, cause: Throwable? = null) :
        TextProtocolException("API is not supported on this device: $api", cause)

    /**
     * Receives connect, disconnect, error and event callbacks. When it is null, each callback
     * still runs its own logging but forwards nothing.
     */
    var delegate: TextProtocolAPIDelegate? = null

    internal val screenUpdateProtocol: ILayoutUpdateDelegate = ScreenUpdateProtocolDelegate(this)

    /**
     * Read by supportedFonts only after an isInitialized check, because reading a lateinit
     * property before assignment throws.
     */
    lateinit var supportedFontFamilies: Map<String, Font>
        internal set

    /**
     * Set by detach, so a later textProtocol access can report why the link went away instead of
     * Reason.UNKNOWN.
     */
    private var lastDisconnectReason: Reason? = null
    /**
     * The custom setter keeps one handler bound to this API at a time. It clears the old handler's
     * delegate before storing the new one, then points the new handler's delegate here, so a
     * replaced handler stops sending callbacks.
     */
    var textProtocolHandler: TextProtocolHandler? = null
        private set(value) {
            field?.delegate = null
            field = value
            field?.delegate = this
        }

    /**
     * Every request method goes through this getter, so a call made while no handler is attached
     * fails with BluetoothDisconnectedException. That exception carries code -1 and the last
     * recorded disconnect reason, or UNKNOWN if none was recorded.
     */
    val textProtocol: TextProtocolHandler
            get() = textProtocolHandler ?: throw BluetoothDisconnectedException(
            -1,
            lastDisconnectReason ?: Reason.UNKNOWN,
            "Not connected"
        )

    /**
     * Never throws. It gives a placeholder text when no handler is attached, which lets onError
     * log it at any time.
     */
    val protocolLog: String
            get() = textProtocolHandler?.protocolLog ?: "NOT CONNECTED"

    /**
     * False both when no handler is attached and when the attached handler reports that it is not
     * connected.
     */
    val connected: Boolean
            get() = textProtocolHandler?.connected == true

    val deviceAddress: DeviceAddress?
            get() = textProtocolHandler?.connectedDeviceAddress

    /**
     * Cached result of getDeviceVersions, reused while younger than DEVICE_VERSIONS_REFRESH and
     * cleared by detach.
     */
    var clientVersionResponse: DeviceVersions? = null
    /**
     * Updated only after a colour request is acknowledged, so a failed request leaves the previous
     * colour in place.
     */
    var currentLEDColor: Color? = null
            private set
    /**
     * Cached result of getScreenInfo under the same age rule as clientVersionResponse, and also
     * cleared by detach.
     */
    var screenInfoResponse: ScreenInfo? = null

    companion object {

        /**
         * Version thresholds below are compared against the device's protocolVersion. Devices
         * below BETA_CRP get fallback values or the legacy requests.
         */
        val PROTOCOL_VERSION_ALPHA = Version("0.1")

        val PROTOCOL_VERSION_BETA_CRP = Version("0.6")

        val REFRESH_TIMEOUT = 5.seconds

        val VERSION = PROTOCOL_VERSION_BETA_CRP
        internal val TAG = TextProtocolAPI::class.simpleName!!

        /**
         * Age limit shared by the version cache and the screen-info cache. A cached entry whose
         * infoCreated is at most 15 minutes old is returned without a request.
         */
        val DEVICE_VERSIONS_REFRESH = 15.minutes
    }

    /**
     * Returns the cached versions if fresh. Otherwise it sends VersionsRequest, then asks the UART
     * service for the communication-module version string and merges it into the response before
     * caching it. Other methods call this without a token, so their version lookups cannot be
     * cancelled through it.
     */
    @JvmOverloads
    fun getDeviceVersions(cancellationToken: CancellationToken? = null): Task<DeviceVersions> = Task(cancellationToken) { task ->
        clientVersionResponse?.let {
            // The comparison is inclusive: an entry exactly 15 minutes old is still reused.
            if (DateTime.now() - it.infoCreated <= DEVICE_VERSIONS_REFRESH) {
                return@Task it
            }
        }

        val res = textProtocol
                .getResponseToRequest(VersionsRequest(task.cancellationToken))
                .await()
                .responseObject
        // The module version string is optional. When it is null, bleAppVersion and bleFwVersion
        // keep whatever the response parsed.
        val versions = textProtocol.uartService.communicationModuleVersion().await()

        if (versions != null) {
            Log.d(TAG, "BLE Version: $versions")

            // Counts dashes to choose the parse. For example, "2.1.0-rc-17" has two dashes, so it
            // splits at the last one into app version "2.1.0-rc" and firmware number 17.
            var count = 0
            for(char in versions) {
                if(char == '-'){
                    count++
                }
            }
            // With fewer than two dashes, such as "2.1.0-7", the split does not happen and the
            // whole string becomes the app version.
            if(count >= 2) {
                val index = versions.lastIndexOf('-')

                //Checking if version string is in the correct format
                Log.d(TAG, "BLE App: ${versions.substr(0, index)}")
                // The suffix is parsed with toInt here and again below. A non-numeric suffix makes
                // toInt throw, which fails the whole task before anything is cached.
                Log.d(TAG, "BLE FW: ${versions.substr(index + 1).toInt()}")

                res.bleAppVersion = Version(versions.substr(0, index))
                res.bleFwVersion = BleFwVersion(versions.substr(index + 1).toInt())

            } else {
                //Otherwise the whole string is used as the app version
                res.bleAppVersion = Version(versions)
            }
        }

        // Stored before returning, so later calls within the refresh window skip both round trips.
        clientVersionResponse = res
        clientVersionResponse!!
    }

    /**
     * Devices below BETA_CRP are never asked; they get a fixed ScreenInfo. Newer devices are
     * answered from the cache or with a fresh ScreenInfoRequest.
     */
    @JvmOverloads
    fun getScreenInfo(cancellationToken: CancellationToken? = null): Task<ScreenInfo> = Task(cancellationToken) { task ->
        if(getDeviceVersions().await().protocolVersion < PROTOCOL_VERSION_BETA_CRP) {
            // Returned without touching screenInfoResponse, so the fallback is rebuilt on every
            // call.
            return@Task ScreenInfo(1.54, 1.54, 200.0, 200.0, 128, 128)
        }

        // The version check runs before the cache check, so even a cached answer costs a version
        // lookup once the version cache has expired.
        screenInfoResponse?.let { existingResponse ->
            if (DateTime.now() - existingResponse.infoCreated <= DEVICE_VERSIONS_REFRESH) {
                return@Task existingResponse
            }
        }

        // Cached only after a successful response. A failed request leaves the older entry in
        // place.
        screenInfoResponse = textProtocol
                .getResponseToRequest(ScreenInfoRequest(task.cancellationToken))
                .await()
                .responseObject
        screenInfoResponse!!
    }

    /**
     * Not cached, so each call on a BETA_CRP or newer device sends a fresh GetDevInfo request.
     * Older devices get a fixed DeviceInfo.
     */
    @JvmOverloads
    fun getDeviceInfo(cancellationToken: CancellationToken? = null): Task<DeviceInfo> = Task(cancellationToken) { task ->
        if(getDeviceVersions().await().protocolVersion < PROTOCOL_VERSION_BETA_CRP) {
            return@Task DeviceInfo("HSD50", "NA", "00000")
        }

        textProtocol
                .getResponseToRequest(Request("GetDevInfo", EncodedMessage.EMPTY, DeviceInfo.Factory, task.cancellationToken))
                .await()
                .responseObject
    }


    /**
     * Passes raw SSI bytes to the decoder board and returns the whole Response wrapper, not just
     * its parsed object. It refuses devices below 0.11.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.11")
    @JvmOverloads
    fun sendSSICommandToDecoderBoard(ssiCommand: ByteArray, cancellationToken: CancellationToken? = null): Task<Response<DecoderBoardSSICommandResponse>> = Task(cancellationToken) { task ->
        requireAPIOrThrow("sendSSICommandToDecoderBoard", Version("0.11"))
        textProtocol.getResponseToRequest(DecoderBoardSSICommandRequest(ssiCommand, task.cancellationToken)).await()
    }
    
    /**
     * Same as the byte overload, but takes the command as a hex string.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.11")
    @JvmOverloads
    fun sendSSICommandToDecoderBoard(ssiCommandHex: String, cancellationToken: CancellationToken? = null): Task<Response<DecoderBoardSSICommandResponse>> = Task(cancellationToken) { task ->
        requireAPIOrThrow("sendSSICommandToDecoderBoard", Version("0.11"))
        textProtocol.getResponseToRequest(DecoderBoardSSICommandRequest(ssiCommandHex, task.cancellationToken)).await()
    }
    
    /**
     * Converts the typed command with toHex and goes through the hex-string overload, so the same
     * 0.11 check applies.
     */
    @JvmOverloads
    fun sendSSICommandToDecoderBoard(ssiCommand: DecoderBoardSSICommand, cancellationToken: CancellationToken? = null): Task<Response<DecoderBoardSSICommandResponse>> = sendSSICommandToDecoderBoard(ssiCommand.toHex(), cancellationToken)

    /**
     * No version check is made. The payload is the serial number's length, written by
     * toFSTPProtocol with a field width of 2, followed by the serial text itself. For example,
     * "AB123" sends its length 5 in that field, then "AB123".
     */
    @JvmOverloads
    fun setSerialNumber(serialNumber: String, cancellationToken: CancellationToken? = null): Task<Unit> = Task(cancellationToken) { task ->
        textProtocol
                .getResponseToRequest(Request(
                        "SetSerialnumber",
                        EncodedMessage(toFSTPProtocol(serialNumber.length, 2) + serialNumber),
                        AckResponse.Factory, task.cancellationToken))
                .await()
    }

    /**
     * Sends "1" to allow shutdown on disconnect and "0" to prevent it. The request uses the
     * caller's token directly rather than the task's token.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun setAllowShutdownOnDisconnect(shouldShutdownOnDisconnect: Boolean, cancellationToken: CancellationToken? = null): Task<Unit> = Task(cancellationToken) {
        requireAPIOrThrow("setAllowShutdownOnDisconnect")
        textProtocol
                .getResponseToRequest(AckRequest(
                        "AllowShutdownOnDC",
                        if (shouldShutdownOnDisconnect) EncodedMessage("1") else EncodedMessage("0"),
                        cancellationToken))
                .await()
    }

    /**
     * Durations from 0 to 10000 ms, both ends included, pass the check. The payload is a
     * one-character suppress flag followed by the duration in a width-4 field. With the defaults
     * it is "1" followed by toFSTPProtocol(2000, 4).
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "1.3")
    @JvmOverloads
    fun setLongTriggerDuration(durationMs: Int = 2000, suppressAfterScanEvent: Boolean = true, cancellationToken: CancellationToken? = null): Task<Unit> = Task(cancellationToken) {
        requireAPIOrThrow("setLongTriggerEvent", Version("1.3"))

        // Validated after the version check, so an unsupported device reports
        // UnsupportedAPIException even when the duration is also out of range.
        if (!(durationMs >= 0 && durationMs <= 10000))
            throw IllegalArgumentException("setLongTriggerDuration should not be < 0 and not longer than 10000ms.")

        textProtocol
                .getResponseToRequest(AckRequest(
                        "SetLongTriggerDuration",
                        "${if (suppressAfterScanEvent) "1" else "0"}${toFSTPProtocol(durationMs, 4)}".toEncodedMessage(),
                        cancellationToken))
                .await()
    }

    /**
     * Wraps the createSoftwareFactory overload that takes a file and a progress callback in a Task
     * bound to the given token. That overload does the actual work.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun createSoftwareFactory(softwareFile: VfsFile, cancellationToken: CancellationToken? = null, progress: ((SoftwareUpdateProgress) -> Unit)? = null): Task<SoftwareFileContext> = Task(cancellationToken) {
        this@TextProtocolAPI.createSoftwareFactory(softwareFile, progress).await()
    }

    /**
     * Reports its result through supportedLambda instead of returning it. The outer Task gets no
     * token, but the token is checked after the update info has loaded.
     */
    fun checkSoftwareUpdate(softwareFile: VfsFile, cancellationToken: CancellationToken?, supportedLambda: (supported: Boolean, softwareFileContext: SoftwareFileContext) -> Unit): Task<Unit> = Task {
        val context = createSoftwareFactory(softwareFile, cancellationToken).await()
        val info = context.updateInfo.await()
        cancellationToken?.throwIfCancel()
        // Only release-file packages can be judged. Any other kind of update info fails the task.
        if (info !is ReleaseFileInfo) {
            throw IllegalArgumentException("Update file needs to be a release file package.")
        }
        // An unsupported package fails the task with its own errorReason, which the code expects
        // to be set whenever isSupported is false.
        if (!info.isSupported) {
            throw info.errorReason!!
        }
        // Reports true only when at least one component of the package is newer than the installed one
        supportedLambda(info.updateComponents?.toList()?.any { it.isNewerVersion } ?: false, context)
    }

    /**
     * Convenience overload that passes a null token.
     */
    fun checkSoftwareUpdate(softwareFile: VfsFile, supportedLambda: (supported: Boolean, softwareFileContext: SoftwareFileContext) -> Unit): Task<Unit> =
            checkSoftwareUpdate(softwareFile, null, supportedLambda)

    /**
     * Sends one chunk of a software update. The version check runs before the type check, so an
     * old device always reports the API itself as unsupported.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun sendSoftwarePackage(overallPackages: Int, packageNumber: Int, payload: EncodedMessage, type: SoftwareUpdateType, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("sendSoftwarePackage")
        if (!type.isSupported)
            throw UnsupportedAPIException("Software Update of Type $type is not supported")

        // The token reaches the request, but the surrounding Task is created without one.
        textProtocol.getResponseToRequest(SoftwarePackageRequest(overallPackages, packageNumber, type, payload, cancellationToken)).await()
    }

    /**
     * Sends "1" or "0" and needs protocol 0.13 or newer.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.13")
    @JvmOverloads
    fun changeInstallationAllowed(allowed: Boolean, cancellationToken: CancellationToken? = null): Task<Unit> = Task(cancellationToken) { task ->
        requireAPIOrThrow("changeInstallationAllowed", Version("0.13"))

        // The acknowledgement's responseObject is evaluated only as the last expression. The
        // Task's type is Unit, so nothing is returned to the caller.
        textProtocol.getResponseToRequest(AckRequest("ChangeInstallationAllowableness", if (allowed) EncodedMessage(1.toString()) else EncodedMessage(0.toString()), task.cancellationToken)).await().responseObject
    }

    /**
     * Needs protocol 0.13 or newer. Each call sends a fresh GetUpdateStatus request.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.13")
    @JvmOverloads
    fun getUpdateStatus(cancellationToken: CancellationToken? = null): Task<UpdateStatusResponse> = Task(cancellationToken) { task ->
        requireAPIOrThrow("getUpdateStatus", Version("0.13"))
        textProtocol.getResponseToRequest(Request("GetUpdateStatus", EncodedMessage.EMPTY, UpdateStatusResponse.Factory, task.cancellationToken)).await().responseObject
    }

    /**
     * Reports a fixed 100 for devices below BETA_CRP instead of calling getBatteryInfo, which
     * would throw UnsupportedAPIException on them.
     */
    @JvmOverloads
    fun getBatteryLevel(cancellationToken: CancellationToken? = null): Task<Int> = Task(cancellationToken) {
        if(getDeviceVersions().await().protocolVersion < PROTOCOL_VERSION_BETA_CRP){
            100
        } else {
            getBatteryInfo(cancellationToken).await().batteryLevel
        }
    }

    /**
     * Guarded by the default BETA_CRP minimum, so only getBatteryLevel gives older devices a
     * value.
     */
    @JvmOverloads
    fun getBatteryInfo(cancellationToken: CancellationToken? = null): Task<BatteryResponse> = Task(cancellationToken) { task ->
        requireAPIOrThrow("getBatteryInfo")
        textProtocol
                .getResponseToRequest(Request("GetBatteryLevel", EncodedMessage.EMPTY, BatteryResponse.Factory, task.cancellationToken))
                .await()
                .responseObject
    }

    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun getBatteryChargingCycles(cancellationToken: CancellationToken? = null): Task<Int> = Task(cancellationToken) { task ->
        requireAPIOrThrow("getBatteryChargingCycles")
        // The cycle count arrives as a generic string payload and is converted with
        // parseFSTPProtocolNumberToInt.
        val response = textProtocol.getResponseToRequest(Request("GetChargingCycles", EncodedMessage.EMPTY, GenericStringResponse.Factory, task.cancellationToken)).await()
        parseFSTPProtocolNumberToInt(response.responseObject.payload)
    }

    /**
     * Sends the fixed SOS pattern, made of LED, vibrator and beeper bursts, through triggerBursts.
     * That method picks a single multi-burst request or separate requests by protocol version. No
     * cancellation token is used.
     */
    fun triggerSOS(): Task<Unit> = Task {
        triggerBursts(
                ledBurst = LEDBurst.Builder()
                        .color(Color.SOS_CODE_COLOR)
                        .burst()
                        .repeats(8)
                        .duration(250)
                        .pulseDuration(249)
                        .build(),
                vibratorBurst = VibratorBurst.Builder()
                        .intensity(100)
                        .burst()
                        .repeats(4)
                        .duration(250)
                        .pulseDuration(150)
                        .build(),
                beeperBurst = BeeperBurst.Builder()
                        .intensity(90)
                        .burst()
                        .repeats(4)
                        .duration(250)
                        .pulseDuration(150)
                        .build()
        ).await()
    }

    /**
     * Narrows the doubles to Float and reuses the 0-to-1 overload below.
     */
    @JvmOverloads fun setLEDColor(red: Double, green: Double, blue: Double, cancellationToken: CancellationToken? = null): Task<Unit> = setLEDColor(red.toFloat(), green.toFloat(), blue.toFloat(), cancellationToken)
    /**
     * Maps each component from the 0 to 1 range to 0 to 255 by multiplying by 255 and rounding.
     * For example, 0.5 gives 127.5, which rounds to 128.
     */
    @JvmOverloads fun setLEDColor(red: Float, green: Float, blue: Float, cancellationToken: CancellationToken? = null): Task<Unit> = setLEDColor(Color((red * 255f).roundToInt(), (green * 255f).roundToInt(), (blue * 255f).roundToInt()), cancellationToken)
    @JvmOverloads fun setLEDColor(red255: Int, green255: Int, blue255: Int, cancellationToken: CancellationToken? = null): Task<Unit> = setLEDColor(Color(red255, green255, blue255), cancellationToken)
    /**
     * Parses the colour with Color.fromFSTPString, so the string must be in the form that method
     * accepts.
     */
    @JvmOverloads fun setLEDColor(hex: String, cancellationToken: CancellationToken? = null): Task<Unit> = setLEDColor(Color.fromFSTPString(hex), cancellationToken)
    /**
     * All overloads end here. Devices below BETA_CRP get a plain LEDRequest. Newer ones get an
     * LEDBurstRequest built with the fixed arguments shown.
     */
    @JvmOverloads fun setLEDColor(color: Color, cancellationToken: CancellationToken? = null): Task<Unit>  = Task {
        // Reading the property first makes a disconnected API fail at once, before a version
        // lookup is attempted. The same handler is then used for the request.
        val textProtocol = textProtocol
        val versions = getDeviceVersions().await()
        val request: AckRequest = if(versions.protocolVersion < PROTOCOL_VERSION_BETA_CRP) {
            LEDRequest(color, cancellationToken)
        } else {
            LEDBurstRequest(0, 1000, 1000, color, cancellationToken)
        }
        textProtocol.getResponseToRequest(request).await()
        // Recorded only after the device acknowledges the request.
        currentLEDColor = color
    }

    /**
     * Builds a Color from 0 to 255 components and delegates to the Color overload.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun triggerLEDBurst(
            repeat: Int = 1,
            duration: Int = 20,
            pulseDuration: Int = 10,
            red255: Int,
            green255: Int,
            blue255: Int, cancellationToken: CancellationToken? = null): Task<Unit> =
            triggerLEDBurst(repeat, duration, pulseDuration, Color(red255, green255, blue255), cancellationToken)

    /**
     * Parses the colour text with Color.fromFSTPString and delegates to the Color overload.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun triggerLEDBurst(
            repeat: Int = 1,
            duration: Int = 20,
            pulseDuration: Int = 10,
            colorHex: String, cancellationToken: CancellationToken? = null): Task<Unit> =
            triggerLEDBurst(repeat, duration, pulseDuration, Color.fromFSTPString(colorHex), cancellationToken)

    /**
     * Needs protocol BETA_CRP or newer. Unlike setLEDColor, it has no fallback for older devices.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun triggerLEDBurst(
            repeat: Int = 1,
            duration: Int = 20,
            pulseDuration: Int = 10,
            color: Color,
            cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("triggerLEDBurst")
        val request = LEDBurstRequest(repeat, duration, pulseDuration, color, cancellationToken)
        textProtocol.getResponseToRequest(request).await()
        // Stores the colour held by the sent request, and only after it is acknowledged.
        currentLEDColor = request.color
    }

    /**
     * The arguments go unchanged into VibratorRequest, and the call needs protocol BETA_CRP or
     * newer.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun triggerVibratorBurst(repeat: Int = 1, duration: Int = 20, pulseDuration: Int = 10, intensity: Int = 50, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("triggerVibratorBurst")
        textProtocol.getResponseToRequest(VibratorRequest(repeat, duration, pulseDuration, intensity, cancellationToken)).await()
    }

    /**
     * The arguments go unchanged into BeeperRequest, under the same BETA_CRP minimum.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.6")
    @JvmOverloads
    fun triggerBeeperBurst(repeat: Int = 1, duration: Int = 20, pulseDuration: Int = 10, intensity: Int = 50, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("triggerBeeperBurst")
        textProtocol.getResponseToRequest(BeeperRequest(repeat, duration, pulseDuration, intensity, cancellationToken)).await()
    }

    /**
     * Has no version annotation, but it is still gated at the default BETA_CRP minimum. Its error
     * names the API "triggerImagerBurst".
     */
    @JvmOverloads
    fun triggerImager(pulseDuration: Int = 10, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("triggerImagerBurst")
        textProtocol.getResponseToRequest(TriggerImagerRequest(pulseDuration, cancellationToken)).await()
    }

    /**
     * Every burst is optional. Devices at 0.11 or newer receive one MultiBurstRequest carrying all
     * of them. Older devices receive a separate acknowledged request for each burst that is not
     * null.
     */
    @JvmOverloads
    fun triggerBursts(
            ledBurst: LEDBurst? = null,
            vibratorBurst: VibratorBurst? = null,
            beeperBurst: BeeperBurst? = null,
            cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        if (getDeviceVersions().await().protocolVersion >= Version("0.11")) {
            textProtocol.getResponseToRequest(MultiBurstRequest(ledBurst, vibratorBurst, beeperBurst, cancellationToken)).await()
        } else {
            // The legacy requests are all started before any of them is awaited, so they run
            // concurrently. whenTasks then waits for the whole set.
            val tasks = mutableListOf<Task<*>>()

            ledBurst?.let {
                tasks += textProtocol.getResponseToRequest(AckRequest("TriggerLEDBurst", it.requestPayload, cancellationToken))
            }

            vibratorBurst?.let {
                tasks += textProtocol.getResponseToRequest(AckRequest("TriggerVibratorBurst", it.requestPayload, cancellationToken))
            }

            beeperBurst?.let {
                tasks += textProtocol.getResponseToRequest(AckRequest("TriggerBeeperBurst", it.requestPayload, cancellationToken))
            }

            Task.whenTasks(tasks).await()
        }
    }

    /**
     * Sends the companion's scanEventTypeIdentifier as decimal text. It needs protocol 0.8 or
     * newer.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.8")
    @JvmOverloads
    fun changeScanEventType(scanEventType: ScanEventCompanion, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("changeScanEventType", Version("0.8"))

        textProtocol
                .getResponseToRequest(AckRequest("ChangeScanEventType", EncodedMessage(scanEventType.scanEventTypeIdentifier.toString()), cancellationToken))
                .await()
    }

    /**
     * Needs protocol 0.8 or newer. Picking mode defaults to DISABLED when only a trigger mode is
     * given.
     */
    @TextProtocolCRPSupportedVersion(fromVersion = "0.8")
    @JvmOverloads
    internal fun changeTriggerMode(triggerMode: ChangeTriggerModeRequest.ScanTriggerMode, pickingMode: ChangeTriggerModeRequest.ScanPickingMode = ChangeTriggerModeRequest.ScanPickingMode.DISABLED, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        requireAPIOrThrow("changeTriggerMode", Version("0.8"))
        textProtocol
                .getResponseToRequest(ChangeTriggerModeRequest(triggerMode, pickingMode, cancellationToken))
                .await()
    }
    
    /**
     * If supportedFontFamilies is already set, it is returned without a request. Otherwise the map
     * is built from the protocol version and returned, but is not stored in that property. Calls
     * made before the property is set therefore repeat the version lookup.
     */
    @JvmOverloads
    fun supportedFonts(cancellationToken: CancellationToken? = null): Task<Map<String, Font>> = Task {
        if (this@TextProtocolAPI::supportedFontFamilies.isInitialized) return@Task supportedFontFamilies

        val protocolVersion = getDeviceVersions(cancellationToken).await().protocolVersion
        // The 4-bit font is the legacy one (17 and 34 pt only); 22 pt comes with 1.3.
        when {
            // At 1.3 and above, three families are offered and LiberationMono includes 22 pt. From
            // 0.10 up to 1.3, only non-legacy LiberationMono is offered. Below 0.10, the legacy
            // variant is offered.
            protocolVersion >= Version("1.3") -> mapOf("LiberationMono" to LiberationMono(has22 = true), "Bahnschrift_SemiBold" to Bahnschrift_SemiBold(), "Bahnschrift_SemiLight" to Bahnschrift_SemiLight())
            protocolVersion >= Version("0.10") -> mapOf("LiberationMono" to LiberationMono(has22 = false))
            else -> mapOf("LiberationMono" to LiberationMono(isLegacy = true, has22 = false))
        }
    }

    /**
     * No version check is made. The intensity is encoded with toFSTPProtocol's default width and
     * sent as an acknowledged request.
     */
    @JvmOverloads
    fun setDefaultIntensity(intensity: Int, cancellationToken: CancellationToken? = null): Task<Unit> = Task {
        textProtocol.getResponseToRequest(
                AckRequest(
                        "SetPhysicalsDefaultIntensity",
                        EncodedMessage(toFSTPProtocol(intensity)),
                        cancellationToken)
                ).await()
    }

    /**
     * Needs an attached handler. Without one, the textProtocol getter fails the task with
     * BluetoothDisconnectedException instead of closing anything.
     */
    @JvmOverloads
    fun closeConnection(reason: Reason? = null): Task<Unit> = Task {
        textProtocol.closeConnection(reason).await()
    }

    /**
     * Runs the interface's default handling first, then tells the delegate, if one is set.
     */
    override fun didConnect() {
        super.didConnect()
        delegate?.let { it.didConnect() }
    }

    /**
     * Passes the same reason on to the delegate. This callback does not call detach itself.
     */
    override fun didDisconnect(reason: Reason) {
        super.didDisconnect(reason)
        delegate?.let { it.didDisconnect(reason) }
    }

    /**
     * Dumps the full protocol log under the "UART Log" tag and prints the stack trace before
     * telling the delegate, so the log is captured even when no delegate is set.
     */
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        Platform.logInterface.e("UART Log", protocolLog)
        throwable.printStackTrace()
        delegate?.let { it.onError(throwable) }
    }

    /**
     * Events marked shouldStopPropagation are dropped here. All others are handed to the delegate
     * inside a new Task, so a throwing delegate goes back through onError instead of into the
     * handler's callback.
     */
    override fun onEvent(event: Event) {
        super.onEvent(event)
        if (!event.shouldStopPropagation) {
            Task<Unit> {
                Log.d("TextProtocolAPI", "Send event")
                delegate?.let { it.didReceiveEvent(event) }
            }.onError {
               onError(it)
            }
        }
    }

    /**
     * Refuses a second handler while the current one reports connected. A handler that is attached
     * but disconnected can be replaced without calling detach.
     */
    internal fun attach(textProtocolHandler: TextProtocolHandler) {
        if (connected) {
            throw InvalidStateException("API Already connected. Call api.detach() first")
        }
        this.textProtocolHandler = textProtocolHandler
    }

    /**
     * The order does not matter for correctness, but all four steps are needed. The reason feeds
     * the next "Not connected" exception, and the cleared caches stop a different device from
     * reusing versions or screen info from this one.
     */
    internal fun detach(reason: Reason) {
        lastDisconnectReason = reason
        textProtocolHandler = null
        clientVersionResponse = null
        screenInfoResponse = null
    }

    // Throws UnsupportedAPIException if the device's protocol version is below minVersion
    internal suspend fun requireAPIOrThrow(api: String, minVersion: Version = PROTOCOL_VERSION_BETA_CRP) {
        // Compares versionPartVersion of the fetched protocol version, not protocolVersion itself.
        // The lookup takes no cancellation token.
        if (getDeviceVersions().await().protocolVersion.versionPartVersion < minVersion) {
            throw UnsupportedAPIException(api)
        }
    }

}
