/*
 * Sends a chosen subset of the packages in a double-zipped release to a device. Inside
 * strategy.getDoubleZip, it loads the device's ReleaseFileInfo, checks the selection, and builds
 * one child BELRIVIOUpdateFileSenderStrategy per selected package. It reads every child with one
 * shared mutex, then starts all sends and awaits them together. Each child's progress callback
 * merges all children's progress into the parent strategy's progressInfo and passes it to the
 * parent's progress listener.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import kotlinx.coroutines.sync.Mutex

internal class SendReleaseLambda(
    private val strategy: BELRIVIOUpdateFileSenderStrategy,
    private val device: BELRIVIODevice,
    private val selectedComponentsByUser: List<FileInfo>?,
    private val readMutex: Mutex?
) : suspend () -> Unit {
    override suspend fun invoke(): Unit =
        strategy.getDoubleZip { file ->
            val releaseFileInfo: ReleaseFileInfo = strategy.fileInfoForDevice(device).await() as ReleaseFileInfo
            // Multiple packages are rejected only when the user gave an explicit list of more than
            // one, since a null user list falls back to the release's own selection.
            if (!releaseFileInfo.allowMultiple && selectedComponentsByUser != null && selectedComponentsByUser.size > 1) {
                throw InvalidArgumentException("You cannot multi update this device as it does not support it. Please only select one package.")
            }
            val selectedComponents = selectedComponentsByUser ?: releaseFileInfo.selectedComponents
            // A null selection passes this check, but the filter below then keeps no packages.
            if (selectedComponents?.any { !it.isSupported } == true) {
                throw InvalidArgumentException("You cannot select an unsupported package.")
            }
            // lateinit lets each child's callback refer to the whole list; a callback that ran
            // before this assignment finished would throw.
            lateinit var selectedPackages: List<BELRIVIOUpdateFileSenderStrategy>
            selectedPackages = strategy.containedPackages!!
                .filter { selectedComponents?.contains(it.value) == true }
                .map {
                        BELRIVIOUpdateFileSenderStrategy(
                            file[it.key],
                            strategy.textProtocolMaxPackageSize,
                            strategy.packageSender,
                            strategy.cancellationToken
                        ) {
                            // Aggregate the progress of all selected packages into the overall progress
                            strategy.progressInfo.isSending = selectedPackages.all { s -> s.progressInfo.isSending }
                            if (strategy.progressInfo.isSending) {
                                // Weighted mean: packages at 40% with weight 1 and 80% with weight
                                // 3 give (40 + 240) / 4 = 70.
                                strategy.progressInfo.progressPercent =
                                    selectedPackages.sumOf { it.progressInfo.progressPercent * it.progressInfo.weight } / selectedPackages.sumOf { it.progressInfo.weight }
                                // The remaining time shown is that of the slowest package.
                                strategy.progressInfo.remainingTimeInSec = selectedPackages.maxOf { it.progressInfo.remainingTimeInSec }
                            } else {
                                // Once any package stops sending, progress becomes an unweighted
                                // mean.
                                strategy.progressInfo.progressPercent = selectedPackages.sumOf { it.progressInfo.progressPercent } / selectedPackages.count()
                            }
                            strategy.progress?.invoke(strategy.progressInfo)
                        }
                }
            // Every child's read and send uses this one mutex, created here if the caller passed
            // none.
            val mutex = readMutex ?: Mutex()
            // All reads are called one after another before any send is started.
            selectedPackages.forEach { it.read(mutex, device) }
            val tasks = selectedPackages.map { it.sendInternal(device, null, mutex) }
            Task.whenTasks(tasks).await()
        }
}
