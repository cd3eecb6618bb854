/*
 * Defines a strategy for sending a software update to a device. An implementation decides the
 * update type and file info for a device, and supplies the whole update content, the package size,
 * the per-package sender and an optional cancellation token. The default splitAndSend cuts the
 * content into chunks and sends them one after another. While sending, it updates the shared
 * progressInfo object and passes it to the optional progress callback. It then records an
 * analytics event with the package count and the total time.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocolapi.softwareupdate.SoftwareUtil
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.soywiz.klock.DateTime

interface SoftwareFileStrategy {
    fun send(device: BELRIVIODevice, selectedComponents: List<FileInfo>? = null): Task<Unit>

    val progress: ((SoftwareUpdateProgress) -> Unit)?
    val progressInfo: SoftwareUpdateProgress
    /**
     * From the call in splitAndSend, the arguments are the total package count, the 1-based
     * package index, the chunk, the update type and the cancellation token.
     */
    val packageSender: (Int, Int, EncodedMessage, SoftwareUpdateType, CancellationToken?) -> Task<*>
    val cancellationToken: CancellationToken?
    val wholeUpdateContent: String
    val packageSize: Int

    fun type(device: BELRIVIODevice): Task<SoftwareUpdateType>
    fun fileInfoForDevice(device: BELRIVIODevice): Task<FileInfo>

    fun splitAndSend(type: SoftwareUpdateType): Task<Unit> {
        return Task {
            val start = DateTime.now()
            val packages = SoftwareUtil.splitStringIntoChunks(wholeUpdateContent, packageSize)
            var i = 1
            progressInfo.type = type
            // This holds the number of chunks, not a byte count.
            progressInfo.weightInBytes = packages.size
            packages.forEach {
                // Cancellation is checked before each package, so a cancel stops the loop before
                // the next chunk is sent.
                this@SoftwareFileStrategy.cancellationToken?.throwIfCancel()
                // Elapsed time covers the i-1 packages already sent, so it is averaged over
                // them; before the first package there is no estimate yet.
                val avgMsTime = if (i > 1) ((DateTime.now().unixMillisLong - start.unixMillisLong) / (i - 1)) else 0L
                // For example, if 2 packages took 3000 ms in total before package 3 of 10, the
                // average is 1500 ms, so the estimate is 1500 * 7 / 1000 = 10 seconds.
                progressInfo.remainingTimeInSec = (avgMsTime * (packages.size - i)) / 1000
                progressInfo.isSending = true
                // This uses integer math and stays between 10 and 100: with 4 packages, i=1 gives
                // 10 + 22 = 32 and i=4 gives 100.
                progressInfo.progressPercent = 10 + (90 * i / packages.size)
                // Awaiting each send keeps the packages strictly in order, with one in flight at a
                // time.
                packageSender.invoke(
                    packages.size,
                    i,
                    EncodedMessage(it),
                    type,
                    this@SoftwareFileStrategy.cancellationToken
                ).await()
                i++
                progress?.invoke(progressInfo)
            }
            Platform.analytics.trackEvent(
                "SEND_FIRMWARE_UPDATE",
                hashMapOf<String, String>(
                    "no_of_packages" to packages.size.toString(),
                    "time" to (DateTime.now().unixMillisLong - start.unixMillisLong).toString()
                )
            )
        }
    }
}
