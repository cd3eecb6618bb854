/*
 * Holds one device's current software-update context. createSoftwareSendFactory checks that the
 * device is connected and that no earlier context has started sending. It then gives the new
 * context a fresh cancellation token and stores it. Progress reports flow from the context into
 * softwareUpdateProgress and on to the device delegate, and an error cancels the shared token.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate

import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.SoftwareUpgradeException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotConnectedException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.soywiz.korio.file.VfsFile

class DeviceSoftwareUpdateManager(val device: BELRIVIODeviceImpl) {

    /**
     * Replaced by each successful createSoftwareSendFactory call; its softwareUpdateTask is what
     * blocks a second concurrent update.
     */
    var softwareUpdateFactory: SoftwareFileContext? = null
        private set
    /**
     * Last progress seen, stored as a copy; it is reset to null whenever a new factory is created.
     */
    var softwareUpdateProgress: SoftwareUpdateProgress? = null
        private set
    var softwareUpgradeCancellationToken: CancellationToken? = null
        private set

    /**
     * Clears only the factory, so the next createSoftwareSendFactory no longer sees a running
     * task; progress and token stay as they are.
     */
    internal fun resetOnReconnect() {
        softwareUpdateFactory = null
    }

    fun createSoftwareSendFactory(file: VfsFile): Task<SoftwareFileContext> = Task {
        if (!device.isConnected) {
            throw SoftwareUpgradeException(BluetoothNotConnectedException())
        } else if (softwareUpdateFactory?.softwareUpdateTask != null) {
            throw SoftwareUpgradeException(InvalidStateException("Multiple Firmware Upgrades at the same time won't work. Please reboot and reconnect the HS 50 first."))
        }

        // Each attempt gets its own token, which is handed to the new context and cancelled by
        // onError below.
        softwareUpgradeCancellationToken = CancellationToken()
        softwareUpdateProgress = null

        // The callback forwards a report only when it differs from the stored one, so repeated
        // identical reports reach the delegate once.
        softwareUpdateFactory = device.api.createSoftwareFactory(file, softwareUpgradeCancellationToken) { progress ->
            if (softwareUpdateProgress == null || softwareUpdateProgress != progress) {
                // Copies are stored and passed on: the strategy keeps changing its progress object,
                // while delegates may read it later on another thread.
                softwareUpdateProgress = progress.copy()
                device.delegate?.softwareUpdateProgress(device, progress.copy())
            }
        }.onComplete {
            // Only the stored copy is set to 100; the delegate gets no extra report here.
            softwareUpdateProgress?.progressPercent = 100
        }.onError {
            // The failure is passed as the cancel cause, so work still waiting on this token stops
            // with that error.
            softwareUpgradeCancellationToken?.cancel(it)

            if (it is SoftwareFileUnsupportedException) {
                // Drop the stored factory so a later update can be started
                resetOnReconnect()
            }
        }.await()

        softwareUpdateFactory!!
    }
}
