/*
 * Reads a hex update file once, classifies it as MCU firmware or bootloader from its start address
 * and size, and sends it to a device in power-of-two packages. Every public entry point awaits
 * read() first, so the file is parsed on first use and the start address, address count and
 * content text are cached. A failed parse is stored and rethrown on every later call. Progress
 * goes through the shared progressInfo object, which is changed in place.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.SoftwarePackageRequest
import com.belrivio.core.shared.textprotocolapi.softwareupdate.SoftwareFileContext
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.belrivio.core.shared.textprotocolapi.softwareupdate.reader.HexReader
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.String
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.fullName
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

class SoftwareHexSenderStrategy(
    private val hexFile: VfsFile,
    textProtocolMaxPackageSize: Int,
    override val packageSender: (Int, Int, EncodedMessage, SoftwareUpdateType, CancellationToken?) -> Task<*>,
    override val cancellationToken: CancellationToken? = null,
    override val progress: ((SoftwareUpdateProgress) -> Unit)? = null
) : SoftwareFileStrategy {

    companion object {
        private val TAG = SoftwareHexSenderStrategy::class.simpleName!!
    }

    /**
     * Set at the start of the first read, so the file is never parsed twice, even after a failure.
     */
    private var didRead = false
    private val wholeHex = StringBuilder()

    private var numberOfAddresses: Int? = null
    private var startAddress: Long? = null

    /**
     * Holds the first parse failure; read() rethrows it on each call instead of parsing again.
     */
    private var readException: Throwable? = null
    /**
     * Until send starts, percent updates from the reader are stored in progressInfo but not passed
     * to the progress callback.
     */
    private var startedSending = false

    /**
     * The payload room left after the request header; packageSize is derived from it.
     */
    private val maximumPackageSize = textProtocolMaxPackageSize - SoftwarePackageRequest.PACKAGE_HEADER_SIZE

    // Largest power of two fitting into the maximum package size, capped at 2^8
    override val packageSize: Int = let {
        // Example: a room of 300 gives floor(log2 300) = 8, so 256; a room of 100 gives
        // floor(6.64) = 6, so 64. A room of zero or less makes the logarithm -Infinity or NaN,
        // which ends up as 0, and send rejects 0.
        return@let 2.0.pow(
            min(
                8.0,
                floor(ln(maximumPackageSize.toDouble()) / ln(2.0))
            )
        ).toInt()
    }

    /**
     * A single mutable instance: read() updates its percent and type() updates its type, and the
     * same object is passed to the callback each time.
     */
    override val progressInfo: SoftwareUpdateProgress = SoftwareUpdateProgress(
        isSending = false,
        progressPercent = 0,
        remainingTimeInSec = -1L,
        type = SoftwareUpdateType.Unknown
    )

    init {
        Log.d(TAG, "Got Hex file")
    }

    override val wholeUpdateContent: String
        get() = wholeHex.toString()

    fun read() :Task<Unit> {
        return Task {
            if (!didRead) {
                try {
                    didRead = true
                    progressInfo.progressPercent = 0
                    progress?.invoke(progressInfo)
                    val hexContent = hexFile.readAll()
                    val reader = HexReader(
                        String(hexContent),
                        this@SoftwareHexSenderStrategy.cancellationToken,
                        { value: Int ->
                            progressInfo.progressPercent = value
                            // Forwards progress only when this parse runs inside send.
                            if (startedSending) {
                                progress?.invoke(progressInfo)
                            }
                        }
                    )
                    reader.read()
                    this@SoftwareHexSenderStrategy.startAddress = reader.startAddress
                    this@SoftwareHexSenderStrategy.numberOfAddresses = reader.numberOfAddresses
                    this@SoftwareHexSenderStrategy.wholeHex.append(reader.wholeHex.toString())
                } catch (e: Throwable) {
                    this@SoftwareHexSenderStrategy.readException = e
                }
            }
            // Runs on every call, so callers after a failed first read get the same exception.
            this@SoftwareHexSenderStrategy.readException?.let {
                throw it
            }
        }
    }

    override fun send(device: BELRIVIODevice, selectedComponents: List<FileInfo>?): Task<Unit> {
        return Task {

            Log.d(TAG, "Send")
            // Set before read() is awaited, so a first parse started by send reports its progress.
            startedSending = true
            // Checked before reading, so an unusable package size fails without touching the file.
            if (packageSize == 0) {
                throw Exception("Unknown Package size. Seems like scanner not supported")
            }
            read().await()
            val type = type(device).await()
            splitAndSend(type).await()
        }
    }

    private fun isSupported(device: BELRIVIODevice): Task<Boolean> {
        return Task {
            Log.d(TAG, "isSupported")
            read().await()

            val type = type(device).await()
            // type() throws for unrecognized files instead of returning false, so this check only
            // yields true or an exception.
            type == SoftwareUpdateType.FirmwareMCU || type == SoftwareUpdateType.Bootloader
        }
    }

    override fun fileInfoForDevice(device: BELRIVIODevice): Task<FileInfo> {
        return Task {
            if (isSupported(device).await().not()) {
                throw SoftwareFileUnsupportedException("Update file is not supported.")
            }
            // type() runs again here, but read() is cached, so only the classification is
            // repeated.
            val defaultValue = if (type(device).await() == SoftwareUpdateType.FirmwareMCU) {
                "Firmware Version Unknown"
            } else {
                "Bootloader Version Unknown"
            }
            FileInfo(defaultValue, Version("1.x", true), type(device).await())
        }
    }

    override fun type(device: BELRIVIODevice): Task<SoftwareUpdateType> {
        return Task {
            Log.d(TAG, "type")
            read().await()

            // Firmware starts at 0x0800C000, the bootloader at 0x08000000
            if (startAddress == SoftwareFileContext.SOFTWARE_FIRMWARE_HEX_START.toLong() && (numberOfAddresses
                    ?: 0) > 1000 && wholeHex.length > 8000
            ) {
                progressInfo.type = SoftwareUpdateType.FirmwareMCU
            } else if (startAddress == SoftwareFileContext.SOFTWARE_LOADER_HEX_START.toLong() && wholeHex.length > 1000) {
                if ((numberOfAddresses ?: 0) > 4000) {
                    throw SoftwareFileUnsupportedException(
                        file = hexFile.fullName,
                        message = "The bootloader is too big. Validation failed."
                    )
                }
                progressInfo.type = SoftwareUpdateType.Bootloader
            } else {
                throw SoftwareFileUnsupportedException(
                    file = hexFile.fullName,
                    message = "Could not determine type of hex file."
                )
            }
            // The result is also kept in progressInfo.type for later progress reports.
            progressInfo.type
        }
    }
}
