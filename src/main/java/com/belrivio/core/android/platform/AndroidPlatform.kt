/*
 * Connects the shared core library to Android through one AndroidPlatform object. That object
 * logs, posts work to threads, reports analytics and errors, renders QR codes and loads the
 * bundled configuration. The companion's init builds the object from the application context and
 * registers it with Platform. On the first init call only, it also configures tinylog's rolling
 * log file and adds a build component entry. Every log call goes both to logcat and to that file.
 * exportLogToFile later reads the file back, along with a logcat dump, the device protocol log and
 * fresh speed and latency measurements. Errors reach whatever IErrorHandler has been registered,
 * and are dropped when none has been.
 */
package com.belrivio.core.android.platform

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.microsoft.appcenter.analytics.Analytics
import com.belrivio.android.R
import com.belrivio.core.android.accessibilityservice.actions.HIDAction
import com.belrivio.core.android.bluetooth.DevicePairingManager
import com.belrivio.core.android.bluetooth.HighPriorityHandler
import com.belrivio.core.android.exception.ExceptionHandling
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.exception.isIgnorable
import com.belrivio.core.android.util.MatrixToImageWriter
import com.belrivio.core.android.util.StreamUtils
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInfo
import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.platform.AnalyticsInterface
import com.belrivio.core.shared.platform.BuildInfo
import com.belrivio.core.shared.platform.CustomConfigurationInterface
import com.belrivio.core.shared.platform.LogInterface
import com.belrivio.core.shared.platform.OperatingSystem
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.QRCodeRendererInterface
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.settings.ConfigurationBundle
import com.belrivio.core.shared.settings.HS50Settings
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.util.GenerateRandomString
import com.belrivio.ruleExecutor.BarcodeRules
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.jvm.toDateTime
import com.soywiz.klock.seconds
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.std.localVfs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import org.tinylog.Logger
import org.tinylog.configuration.Configuration

/**
 * One object implements several platform interfaces so that init can hand the same instance to
 * Platform.set for each role; the context is kept for raw resources and external directories.
 */
class AndroidPlatform(val context: Context) : LogInterface, HandlerInterface, AnalyticsInterface,
    QRCodeRendererInterface, CustomConfigurationInterface {
    
    /**
     * Runnables posted through this handler run on the UI thread's looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    override val operatingSystem: OperatingSystem = OperatingSystem.ANDROID
    val highPriorityHandler = HighPriorityHandler(context)
    
    /**
     * Each instance starts its own named HandlerThread, and the looper is read after start, so
     * background work posted here runs off the main thread.
     */
    private val backgroundHandler = Handler(
        HandlerThread("BELRIVIOBackgroundHandler").also {
            if (!it.isAlive) {
                it.start()
            }
        }.looper
    )
    
    override fun postToMainThread(runnable: Runnable?) {
        // A null runnable returns without posting, so callers may pass nullable values directly.
        mainHandler.post(runnable ?: return)
    }
    
    override fun postToMainDelayed(delay: Long, runnable: Runnable?) {
        mainHandler.postDelayed(runnable ?: return, delay)
    }
    
    override fun postDelayedBackground(delay: Long, runnable: Runnable?) {
        // Like the main-thread variants, a null runnable is dropped; the delay is in milliseconds,
        // as Handler expects.
        backgroundHandler.postDelayed(runnable ?: return, delay)
    }
    
    /***************************************
     * LogInterface
     **************************************/
    override fun d(tag: String, message: String) {
        // Each level writes twice: the raw message goes to logcat, and tinylog's file gets a line
        // with a local timestamp and the tag in brackets before the message.
        Log.d(tag, message)
        Logger.debug("{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun i(tag: String, message: String) {
        Log.i(tag, message)
        Logger.info("{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun w(tag: String, message: String) {
        Log.w(tag, message)
        Logger.warn("{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun e(tag: String, message: String) {
        Log.e(tag, message)
        Logger.error("{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun w(tag: String, message: String, throwable: Throwable) {
        Log.w(tag, message, throwable)
        // tinylog takes the throwable as its first argument, so the stack trace also reaches the
        // file that exportLogToFile later reads.
        Logger.warn(throwable, "{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
        Logger.error(throwable, "{} [{}]: {}", getTimeStamp(), tag, message)
    }
    
    override fun exportLogToFile(connectionManager: INIMMSTAConnectionManager?): Task<VfsFile?> {
        return Task {
            val sdkVersion = Build.VERSION.SDK_INT.toString()
            val androidVersion = Build.VERSION.RELEASE
            val androidBrand = Build.BRAND
            val androidManufacturer = Build.MANUFACTURER
            val androidModel = Build.MODEL
            
            val fileName =
                "$sdkVersion-$androidVersion-$androidBrand-$androidManufacturer-$androidModel"
            
            // The report is named after build fields, as sdk-release-brand-manufacturer-model.txt,
            // in the external cache directory; the same device overwrites its previous export.
            val outputFile = File(context.externalCacheDir, "$fileName.txt")
            val logFile = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "log.txt"
            )
            
            // logcat -d dumps the current buffer and exits; the output is read to the end before
            // waitFor, so the process cannot block on a full pipe.
            val logcatProcess = Runtime.getRuntime().exec(arrayOf("logcat", "-d"))
            val logcatLines = logcatProcess.inputStream.bufferedReader().use { it.readLines() }
            logcatProcess.waitFor()
            
            var packetSize = 0
            // Only the first connected device is reported; with no manager or no devices, device
            // is null and both the tests and the device header section are skipped.
            val device = connectionManager?.currentDevices?.connectedDevices?.firstOrNull()
            // runPerformanceTests fills this same map in place, so after await it holds speed and
            // latency or their error messages; reading result in onComplete rethrows any task
            // failure, which is sent to analytics instead of aborting the export.
            val performanceTestResults = mutableMapOf<String, Any?>().also {
                if (device != null && device.isConnected) {
                    packetSize = device.api.textProtocol.maxPacketSize
                    runPerformanceTests(device, it).onComplete { performanceTests ->
                        try {
                            performanceTests.result
                        } catch (e: Throwable) {
                            Platform.analytics.handleError(e)
                        }
                    }.await()
                }
            }

            try {
                val output: VfsFile = localVfs(outputFile.absolutePath)

                // process header
                val headerLines = mutableListOf<String>()
                headerLines.add("######################################################")
                headerLines.add("################# BELRIVIO Log Export #################")
                headerLines.add("######################################################")
                headerLines.add("")
                headerLines.add("Android SDK:                  $sdkVersion")
                headerLines.add("Android Version:              $androidVersion")
                headerLines.add("Android Brand:                $androidBrand")
                headerLines.add("Android Manufacturer:         $androidManufacturer")
                headerLines.add("Android Model:                $androidModel")
                headerLines.add("")

                Platform.buildInfo.components.forEach {
                    // Names are padded to 30 characters before the version; a 10-character name
                    // gets 20 spaces, and a name longer than 30 gets none.
                    headerLines.add("${it.name}: ${" ".repeat(maxOf(0, 30 - it.name.length))}${it.fullVersion} (${it.packageName})")
                }

                if (device != null && device.isConnected) {
                    // Device components use a colon and pad to 27, so a 2-character name gets the
                    // colon plus 25 spaces.
                    device.api.getDeviceVersions().await().getComponentInfos().forEach {
                        headerLines.add(
                            "${it.name}:${" ".repeat(maxOf(0, 27 - it.name.length))}${it.fullVersion}"
                        )
                    }
                    headerLines.add("MTU Package Size:           $packetSize")
                    headerLines.add("Average Speed:              ${performanceTestResults["speed"]} b/s")
                    headerLines.add("Average Latency:            ${performanceTestResults["latency"]} ms")
                } else {
                    headerLines.add("Device:                     No scanner connected")
                }

                headerLines.add("")
                headerLines.add("")

                // process logfile
                output.writeLines(headerLines + buildList {
                    add("######################################################")
                    add("#################### Logfile Log #####################")
                    add("######################################################")
                    add("")

                    // When tinylog has not created the file yet, a single notice line is written
                    // instead of its contents.
                    if (logFile.exists()) {
                        val logFileInputStream = FileInputStream(logFile)
                        val logFileReader = InputStreamReader(logFileInputStream, Charsets.UTF_8)
                        val lines: List<String> = logFileReader.buffered().readLines()

                        addAll(lines)
                    } else {
                        add("Log file not found.")
                    }

                    // process middleware log
                    add("")
                    add("")
                    add("######################################################")
                    add("################### Middleware Log ###################")
                    add("######################################################")
                    add("")

                    // The protocol log is added whenever a device was found, even a disconnected
                    // one; a null anywhere in the chain adds nothing.
                    device?.api?.protocolLog?.split("\n")?.let { addAll(it) }

                    // process logcat
                    add("")
                    add("")
                    add("######################################################")
                    add("##################### Logcat Log #####################")
                    add("######################################################")
                    add("")
                    add("")
                    // These lines were captured before the performance tests ran, so entries
                    // logged during the tests are not in this section.
                    addAll(logcatLines)

                })

                output
            } catch (e: Throwable) {
                // The error is reported through the exception helper and then rethrown, so the
                // returned Task fails instead of yielding the file.
                e.handle()
                throw e
            }
        }
    }
    
    /**
     * Runs each test in turn, writing into the caller's map under the test name; a disconnected or
     * null device returns the map unchanged.
     */
    private fun runPerformanceTests(
        currentDevice: BELRIVIODevice?,
        resultMap: MutableMap<String, Any?>
    ): Task<MutableMap<String, Any?>> {
        return Task {
            if (currentDevice == null || !currentDevice.isConnected) {
                return@Task resultMap
            }
            
            listOf(
                QCTest("speed", dataType = Double::class) { performanceTestAvgSpeed(currentDevice) },
                QCTest("latency", dataType = Int::class) { performanceTestAvgLatency(currentDevice) },
            ).forEach { test ->
                try {
                    // A failing test stores its exception message under its name, and the next
                    // test still runs.
                    resultMap[test.name] = test.task().await()
                } catch (e: Throwable) {
                    resultMap[test.name] = e.message
                }
            }
            
            resultMap
        }
    }
    
    /**
     * Sends test messages back to back for about 3 seconds, each limited to 1 second, and returns
     * the throughput figure computed after the last send.
     */
    private fun performanceTestAvgSpeed(currentDevice: BELRIVIODevice?): Task<Double> {
        return Task {
            val start = DateTime.now()
            var speed = 0.0
            var i = 1
            while (DateTime.now() - start < 3.seconds) {
                currentDevice?.api?.textProtocol?.uartService?.send(
                    EncodedMessage("?test" + GenerateRandomString.randomString(240))
                )?.cancelAfter(1.seconds)?.await()
                // For example, after 3 sends in 1.5 seconds, speed = 247 * 3 / 1.5 = 494.0.
                speed = 247 * i / (DateTime.now() - start).seconds
                i++
            }
            
            speed
        }
    }
    
    /**
     * Times each send for about 2 seconds and returns the mean round time in whole milliseconds.
     */
    private fun performanceTestAvgLatency(currentDevice: BELRIVIODevice?): Task<Int> {
        return Task {
            val latencies = mutableListOf<TimeSpan>()
            val start = DateTime.now()
            while (DateTime.now() - start < 2.seconds) {
                val sent = DateTime.now()
                currentDevice?.api?.textProtocol?.uartService?.send(
                    EncodedMessage("?test" + GenerateRandomString.randomString(currentDevice.api.textProtocol.uartService.maxPacketSize - 5))
                )?.cancelAfter(1.seconds)?.await()
                latencies.add(DateTime.now() - sent)
            }
            
            // For example, samples of 40, 50 and 62 ms average 50.67, which rounds to 51.
            latencies.map { it.millisecondsInt }.average().roundToInt()
        }
    }
    
    private fun getTimeStamp(): String {
        // Gives a local time with day, abbreviated month name, year and 24-hour clock, following
        // the default locale.
        return DateTime.now().local.format(DateFormat("dd MMM yyyy HH:mm:ss"))
    }
    
    /***************************************
     * AnalyticsInterface
     **************************************/
    override fun trackEvent(name: String, properties: Map<String, String>?) {
        // The event name doubles as the log tag, so every tracked event also appears in the logs
        // with its properties.
        com.belrivio.core.shared.platform.Log.d(name, properties.toString())
        Analytics.trackEvent(name, properties)
    }
    
    override fun handleError(t: Throwable) {
        // Ignorable throwables are dropped entirely; others print a stack trace and go to the
        // registered handler, if there is one.
        if (!t.isIgnorable()) {
            t.printStackTrace()
            // The developer message is stored as a key before logException, so it is already set
            // when the exception is recorded.
            if (t is BELRIVIOExceptionInterface) set("developerMessage", t.developerMessage())
            errorHandler?.logException(t)
        }
    }
    
    override fun set(key: String, value: String) {
        // All three set overloads do nothing until registerErrorHandler has been called.
        errorHandler?.setString(key, value)
    }
    
    override fun set(key: String, value: Boolean) {
        errorHandler?.setBool(key, value)
    }
    
    override fun set(key: String, value: Int) {
        errorHandler?.setInt(key, value)
    }
    
    /**
     * We need to know if any of the HID characters were used in the barcode rules.
     */
    fun rulesNeedHID(): Task<Boolean> {
        return Task {
            context.resources.openRawResource(R.raw.belrivio_rules).use { ins ->
                val rules = StreamUtils.convertStreamToString(ins)
                
                HIDAction.characters.any {
                    rules.contains(it) || rules.lowercase(Locale.getDefault())
                        .contains("\\u" + Integer.toString(it.code, 16).lowercase(Locale.getDefault()))
                }
            }
        }
    }
    
    override fun base64QrCodePNGImage(connectionCode: HS50ConnectionCode, width: Int, height: Int): String {
        val qrCodeWriter = QRCodeWriter()
        // Encodes the code's barcodeText as a QR matrix of the requested width and height in
        // pixels.
        val byteMatrix = qrCodeWriter.encode(connectionCode.barcodeText, BarcodeFormat.QR_CODE, width, height)
        val bitmap = MatrixToImageWriter.toBitmap(byteMatrix)
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val imageBytes = baos.toByteArray()
        // Base64.DEFAULT wraps its output with line breaks, so callers get multi-line text.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    override fun readCustomConfiguration(): Task<ConfigurationBundle?> {
        return Task {
            // An empty resource yields null rather than parsing empty text; the settings resource
            // below follows the same rule.
            val rules = context.resources.openRawResource(R.raw.belrivio_rules).use { ins ->
                StreamUtils.convertStreamToString(ins).takeIf { it.isNotEmpty() }?.let { BarcodeRules.fromString(it) }
            }

            val settings = context.resources.openRawResource(R.raw.hs50_settings).use { ins ->
                StreamUtils.convertStreamToString(ins).takeIf { it.isNotEmpty() }?.let { HS50Settings(it) }
            }

            // A bundle is returned when at least one part exists, with an empty JSON object and a
            // null fourth argument; when both are missing the result is null.
            if (settings != null || rules != null) {
                ConfigurationBundle(
                    JsonObject(emptyMap()),
                    settings,
                    rules,
                    null,
                )
            } else {
                null
            }
        }
    }
    
    companion object {
        /**
         * Shared by every instance and read each time it is needed, so a handler registered after
         * init still takes effect.
         */
        internal var errorHandler: IErrorHandler? = null
        
        /**
         * Keeps logging setup and the component entry from being repeated when init is called
         * again.
         */
        private var addedInfo = false
        
        /**
         * Assigned only by init; reading it before init throws
         * UninitializedPropertyAccessException.
         */
        lateinit var platform: AndroidPlatform
            private set
        lateinit var devicePairingManager: DevicePairingManager
        
        internal fun init(context: Context) {
            // Init devicePairingManager
            platform = AndroidPlatform(context.applicationContext)
            devicePairingManager = DevicePairingManager(context.applicationContext)
            // The same instance fills all four roles.
            Platform.set(platform, platform, platform, platform)
            BELRIVIOExceptionInfo.platformSpecificExceptionInfo = ExceptionHandling(context)
            
            if (!addedInfo) {
                addedInfo = true
                
                initLogging(context)
                // This entry appears in the component list of every log export header.
                Platform.buildInfo.components.add(
                    BuildInfo.ComponentInfo(
                        "BELRIVIO Core Library Android",
                        "com.belrivio.core.android",
                        "release",
                        false,
                        "5.0",
                        2459,
                        SimpleDateFormat("yyyyMMddHHmmss").parse("20211011111401").toDateTime()
                    )
                )
            }
        }
        
        private fun initLogging(context: Context) {
            try {
                // If the external directory is unavailable, targetDir is null, the File
                // constructor throws, and the catch below reports the error without configuring
                // the writer.
                val targetDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val targetFile = File(targetDir?.toURI())
                
                Configuration.set("writer", "rolling file")
                Configuration.set(
                    "writer.format",
                    "{level}: {message}"
                )
                // This path must match logFile in exportLogToFile, which reads it back.
                Configuration.set("writer.file", "${targetFile.absolutePath}/log.txt")
                Configuration.set("writer.charset", "UTF-8")
                // The file rolls over at 9 MB, and with no backups kept, earlier content is not
                // retained after a rollover.
                Configuration.set("writer.policies", "size: 9mb")
                Configuration.set("writer.backups", "0")
            } catch (t: Throwable) {
                com.belrivio.core.shared.platform.Log.e("AndroidPlatform", "Error initializing logging", t)
                errorHandler?.logException(t)
            }
        }
        
        /**
         * Replaces any handler registered earlier; it can be called before or after init.
         */
        fun registerErrorHandler(errorHandler: IErrorHandler) {
            AndroidPlatform.errorHandler = errorHandler
        }
    }
}
