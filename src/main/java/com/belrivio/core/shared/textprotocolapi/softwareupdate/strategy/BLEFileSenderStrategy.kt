/*
 * Converts a file's bytes into the text-protocol encoding and prepares them as a BLE script
 * update. read() does the encoding once on a CoroutineWorker and caches either the result in
 * wholeFile or the failure in readException. send, fileInfoForDevice and type all await read()
 * first. send marks the update as started, which lets read() push progress to the callback, then
 * resolves the type and passes it to splitAndSend.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.autodesk.coroutineworker.CoroutineWorker
import com.belrivio.core.shared.data.nimAtomic
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.SoftwarePackageRequest
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType.ScriptBLE
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType.Unknown
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.baseName
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

internal class BLEFileSenderStrategy(private val uwcFile: VfsFile,
                                     textProtocolMaxPackageSize: Int,
                                     override val packageSender: (overallPackages: Int, packageNumber: Int, encodedMessage: EncodedMessage, type: SoftwareUpdateType, cancellationToken: CancellationToken?) -> Task<*>,
                                     override val cancellationToken: CancellationToken? = null,
                                     override val progress: ((SoftwareUpdateProgress) -> Unit)? = null) : SoftwareFileStrategy {

    /**
     * Set before the file is read, so any later read() skips the work even when this attempt
     * failed.
     */
    private var didRead = false
    /**
     * Holds the failure of the single read attempt so that later calls can rethrow it.
     */
    private var readException: Throwable? = null
    private val wholeFile: StringBuilder = StringBuilder()
    /**
     * Only send sets this; a read triggered earlier by fileInfoForDevice or type reports no
     * progress.
     */
    private var updateStarted = false
    companion object {
        private val TAG: String = SoftwareHexSenderStrategy::class.simpleName!!
    }

    /**
     * If this is zero or negative, packageSize below becomes 0 because ln gives negative infinity
     * or NaN, and send rejects that. Example: 200 gives log2 of about 7.64, floor 7, so 128; 1000
     * is capped at 256.
     */
    private val maximumPackageSize: Int = textProtocolMaxPackageSize - SoftwarePackageRequest.PACKAGE_HEADER_SIZE
    override val packageSize: Int = 2.0.pow(min(8.0, floor(ln(maximumPackageSize.toDouble()) / ln(2.0)))).toInt() // largest power of two not above maximumPackageSize, at most 256
    override val wholeUpdateContent: String
        get() = wholeFile.toString()
    override val progressInfo: SoftwareUpdateProgress = SoftwareUpdateProgress(false, 0, -1, Unknown)


    fun read() : Task<Unit> = Task { if (!didRead) {
        try {
            progressInfo.progressPercent = 0
            progressInfo.type = ScriptBLE
            if (updateStarted)
                progress?.invoke(progressInfo)
            didRead = true
            val hexData = uwcFile.readAll()

            // The bytes and results are wrapped in atomics because the encoding runs on a
            // CoroutineWorker while this task polls for it.
            val hexDataAtomic = nimAtomic(hexData)
            val percentCompleteAtomic = nimAtomic(0)
            val completedAtomic = nimAtomic(false)
            val excAtomic = nimAtomic<Throwable?>(null)
            val hexStringAtomic = nimAtomic("")

            CoroutineWorker.execute {
                try {
                    val builder = StringBuilder()
                    for ((lineNumber, byte) in hexDataAtomic.value.withIndex()) {
                        builder.append((byte.toInt() and 0xff).toFSTPProtocol())
                        // Progress is kept in tenths: for 500 bytes, index 250 gives 250*10/500 =
                        // 5, which the loop below shows as 50 percent, so the shown value peaks at
                        // 90. An empty file never enters the loop and yields an empty string.
                        percentCompleteAtomic.compareAndSet(percentCompleteAtomic.value, (lineNumber.toFloat() * 10 / hexDataAtomic.value.size).toInt())
                    }
                    hexStringAtomic.compareAndSet(hexStringAtomic.value, builder.toString())
                } catch (e: Throwable) {
                    excAtomic.compareAndSet(excAtomic.value, e)
                } finally {
                    // Set in finally so the polling loop also ends when encoding throws.
                    completedAtomic.compareAndSet(false, true)
                }
            }

            // Polls once a second, so progress updates and completion are noticed with up to a
            // second of lag.
            while (!completedAtomic.value) {
                progressInfo.progressPercent = percentCompleteAtomic.value*10
                if (updateStarted)
                {
                    Log.d(TAG, "Invoke percent ${progressInfo.progressPercent}")
                    progress?.invoke(progressInfo)
                }

                delay(1000)
            }

            // A worker failure is rethrown here and caught below, so it is stored in readException
            // instead of escaping this call.
            excAtomic.value?.let {
                throw it
            }

            wholeFile.clear()
            wholeFile.append(hexStringAtomic.value)
        } catch (e: Throwable) {
            readException = e
        }
    }

        // This sits outside the didRead check, so every call after a failed read fails again with
        // the same error.
        readException?.let { throw it }
    }

    override fun send(device: BELRIVIODevice, selectedComponents: List<FileInfo>?) : Task<Unit> = Task {
        updateStarted = true
        // This is 0 only when maximumPackageSize is not positive.
        if (packageSize == 0) {
            // package size couldn't be determined from the maximum package size
            throw Exception("Unknown Package size. Seems like scanner not supported")
        }

        // If fileInfoForDevice or type already read the file, this returns at once and no read
        // progress is reported.
        read().await()

        val type = type(device).await()
        splitAndSend(type).await()
    }

    override fun fileInfoForDevice(device: BELRIVIODevice): Task<FileInfo> = Task {
        read().await()

        // only supported on HS 50 with firmware build number >= 135
        val deviceVersions = device.api.getDeviceVersions().await()
        if (deviceVersions.firmwareVersion.buildNumber < 135 ) {
            val deviceVersions = device.api.getDeviceVersions().await()
            if (deviceVersions.firmwareVersion.buildNumber != 0 ) // a build number of 0 is let through
                throw SoftwareFileUnsupportedException(file = uwcFile.baseName, message = "Updating BLE Script is only supported on HS 50 with buildNumber >= 135.")
        }

        // The returned info is fixed and is not taken from the file's contents.
        return@Task FileInfo(name = "BLE Script Version Unknown", installVersion = Version("1.x", true), type = ScriptBLE)
    }

    override fun type(device: BELRIVIODevice): Task<SoftwareUpdateType> = Task {
        read().await()
        // The type is ScriptBLE for this strategy regardless of the device.
        progressInfo.type = ScriptBLE
        return@Task progressInfo.type
    }
}
