package com.belrivio.core.shared.textprotocolapi

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocolapi.softwareupdate.SoftwareFileContext
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.soywiz.korio.file.VfsFile

/**
 * Creates a [SoftwareFileContext] instance which can be used to send a software file to a device
 *
 * @param softwareFile software package file to install
 * @param progress callback to trace the installation
 * @return [Task] resolving to a [SoftwareFileContext] instance to send a software file
 */
internal fun TextProtocolAPI.createSoftwareFactory(
    softwareFile: VfsFile,
    progress: ((SoftwareUpdateProgress) -> Unit)?
): Task<SoftwareFileContext> = Task {

    // This check runs before the context is built, so a device without the sendSoftware API fails
    // the task before any packet is sent.
    requireAPIOrThrow("sendSoftware")

    // forwards every software packet to the device
    val softwareSender = { overallPackages: Int, packageNumber: Int, payload: EncodedMessage, type: SoftwareUpdateType,
                           token: CancellationToken? ->
        sendSoftwarePackage(overallPackages, packageNumber, payload, type, token)
    }

    // Packets are sized by the protocol's maximum packet size. This task's own cancellation token
    // is passed in, while each packet send takes its own token.
    SoftwareFileContext(
        device,
        softwareFile,
        textProtocol.maxPacketSize,
        this.cancellationToken,
        softwareSender,
        progress
    )
}
