/*
 * Picks a sending strategy for an update file by its name, reports what the file would install,
 * and runs a one-time transfer to the device. Callers must await updateInfo first, since it sets
 * the strategy that sendToDeviceAsync needs. sendToDeviceAsync then stores its task, which
 * onUpdateComplete needs before it accepts a callback. On devices whose protocol version is at
 * least 0.13, the device's per-part update status is checked before sending, after sending and
 * after installation is allowed.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.SoftwareAlreadySentException
import com.belrivio.core.shared.exception.SoftwareNotFullySentException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.CloseableCallback
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.UpdateStatusResponse
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy.BLEFileSenderStrategy
import com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy.BELRIVIOUpdateFileSenderStrategy
import com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy.SoftwareFileStrategy
import com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy.SoftwareHexSenderStrategy
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.baseName

/**
 * Asks the device for its versions on every call; the result is true when the protocol version
 * compares at or above 0.13, for example false for 0.12.
 */
suspend fun BELRIVIODevice.supportsMultiUpdate(): Boolean {
    return api.getDeviceVersions().await().protocolVersion >= Version("0.13")
}

class SoftwareFileContext(
    private val device: BELRIVIODevice,
    private val file: VfsFile,
    private val textProtocolMaxPackageSize: Int,
    private val cancellationToken: CancellationToken? = null,
    private val packageSender: (Int, Int, EncodedMessage, SoftwareUpdateType, CancellationToken?) -> Task<*>,
    private val progress: ((SoftwareUpdateProgress) -> Unit)? = null,
) {
    companion object {
        const val SOFTWARE_FIRMWARE_HEX_START = 0x0800C000
        const val SOFTWARE_LOADER_HEX_START = 0x08000000
    }

    /**
     * Set once by sendToDeviceAsync and never cleared, so each context can send only one time.
     */
    var softwareUpdateTask: Task<Unit>? = null
        private set

    private var strategy: SoftwareFileStrategy? = null

    /**
     * Callbacks run in onComplete of the send task; the CloseableCallback returned by
     * onUpdateComplete removes its entry.
     */
    private var softwareUpgradeDoneCallbacks = mutableListOf<(Task<Unit>) -> Unit>()

    private val filename
        get() = file.baseName

    /**
     * If the send task has already finished, the callback runs at once, and it is still added to
     * the list. Before any send starts, this throws instead of registering.
     */
    fun onUpdateComplete(callback: (Task<Unit>) -> Unit): CloseableCallback {
        softwareUpdateTask?.let {
            if (it.isComplete) {
                callback(it)
            }
        }


        softwareUpdateTask ?: throw InvalidStateException("Update not started, yet. Please start an update before calling onUpdateComplete.")


        softwareUpgradeDoneCallbacks.add(callback)
        return CloseableCallback {
            softwareUpgradeDoneCallbacks.remove(callback)
        }
    }

    /**
     * Resolves the strategy, so this must run before sendToDeviceAsync. Failures are not thrown:
     * they come back in FileInfo.errorReason, with name "Unknown" when no strategy matched the file
     * name.
     */
    val updateInfo: Task<FileInfo> get() = Task(
        runnable = {
            try {
                resolveStrategyAsync().await()
                val currentStrategy = strategy ?: throw SoftwareFileUnsupportedException(file.baseName)
                // A part in any status other than NOT_STARTED means an earlier transfer is
                // pending, so the file info is turned into an error result.
                if (device.supportsMultiUpdate()) {
                    val updateStatus = device.api.getUpdateStatus(it.cancellationToken).await()
                    if (!(updateStatus.all { l -> l == UpdateStatusResponse.UpdateStatus.NOT_STARTED })) {
                        throw SoftwareAlreadySentException("There was already an update transferred, please install the transmitted update first by restarting the HS 50.")
                    }
                }

                // Failures of the status check, of strategy resolution and of this call are all
                // caught below.
                currentStrategy.fileInfoForDevice(device).await()
            } catch (exception: Throwable) {
                FileInfo(
                    name = strategy?.let { currentStrategy -> currentStrategy::class.simpleName!! } ?: "Unknown",
                    installVersion = Version("1.0"),
                    type = strategy?.type(device)?.await() ?: SoftwareUpdateType.Unknown,
                    errorReason = exception,
                )
            }
        },
    )

    @JvmOverloads
    @Throws(Throwable::class)
    fun sendToDeviceAsync(selectedComponents: List<FileInfo>? = null): Task<Unit> {
        // Only a resolved strategy passes; if updateInfo found no matching file name, this still
        // throws.
        if (strategy == null) {
            throw InvalidStateException("You have to call getUpdateInfo before calling sendToDeviceAsync.")
        }
        if (softwareUpdateTask != null) {
            throw InvalidStateException("Software Update already started")
        }

        // Order: check that no part is pending, block installation, send, confirm every part is
        // TRANSMITTED or NOT_STARTED, allow installation, then confirm every part is COMPLETED or
        // NOT_STARTED.
        val task =
            Task<Unit>(
                runnable = {
                    if (device.supportsMultiUpdate()) {
                        val updateStatus = device.api.getUpdateStatus(it.cancellationToken).await()
                        if (!(updateStatus.all { l -> l == UpdateStatusResponse.UpdateStatus.NOT_STARTED })) {
                            throw SoftwareAlreadySentException("There was already an update transferred, please install the transmitted update first by restarting the HS 50.")
                        }
                        // Installation stays disabled while parts are being written, and is
                        // enabled again only after all sent parts report TRANSMITTED.
                        device.api.changeInstallationAllowed(false, it.cancellationToken).await()
                    }

                    device.api.setAllowShutdownOnDisconnect(true).await()
                    strategy!!.send(device, selectedComponents).await()

                    if (device.supportsMultiUpdate()) {
                        val updateStatus = device.api.getUpdateStatus(it.cancellationToken).await()
                        if (!(updateStatus.all { l -> l == UpdateStatusResponse.UpdateStatus.NOT_STARTED || l == UpdateStatusResponse.UpdateStatus.TRANSMITTED })) {
                            throw SoftwareNotFullySentException("There was an error transmitting all parts of the software")
                        }
                        device.api.changeInstallationAllowed(true, it.cancellationToken).await()
                        val statusAfterAllowing = device.api.getUpdateStatus(it.cancellationToken).await()
                        if (!(statusAfterAllowing.all { l -> l == UpdateStatusResponse.UpdateStatus.NOT_STARTED || l == UpdateStatusResponse.UpdateStatus.COMPLETED })) {
                            // Installation is disabled again before failing, so the device does
                            // not stay in an allowed state after a bad check.
                            device.api.changeInstallationAllowed(false, it.cancellationToken).await()
                            throw SoftwareNotFullySentException("There was an error allowing software update")
                        }
                    }

                    progress?.invoke(strategy!!.progressInfo.copy(complete = true))
                },
            ).onComplete {
                // Iterates over a snapshot, so a callback that closes itself while running does
                // not change the list being walked. Each callback's exception is handled on its
                // own, so the rest still run.
                softwareUpgradeDoneCallbacks.toList().forEach { cb ->
                    try {
                        cb(it)
                    } catch (exception: Throwable) {
                        exception.handle()
                    }
                }
            }

        // Storing the task makes onUpdateComplete usable and lets the manager refuse a second
        // update.
        softwareUpdateTask = task
        return task
    }

    /**
     * Chooses by file name suffix, for example "fw.hex" gives the hex strategy and "pkg.zip" the
     * archive one. A name that matches no case leaves strategy as it was, which is null on the
     * first call.
     */
    private fun resolveStrategyAsync(): Task<Unit> =
        Task(
            runnable = {
                when {
                    filename.endsWith(".hex") ->
                        strategy = SoftwareHexSenderStrategy(
                            file,
                            textProtocolMaxPackageSize,
                            packageSender,
                            this@SoftwareFileContext.cancellationToken,
                            progress,
                        )
                    filename.endsWith(".uwc") ->
                        strategy = BLEFileSenderStrategy(
                            file,
                            textProtocolMaxPackageSize,
                            packageSender,
                            this@SoftwareFileContext.cancellationToken,
                            progress,
                        )
                    // The "nimmstaupdate" check has no dot, so any name ending in those letters
                    // matches.
                    filename.endsWith(".zip") || filename.endsWith("nimmstaupdate") ->
                        strategy = BELRIVIOUpdateFileSenderStrategy(
                            file,
                            textProtocolMaxPackageSize,
                            packageSender,
                            this@SoftwareFileContext.cancellationToken,
                            progress,
                        )
                }
            },
        )
}
