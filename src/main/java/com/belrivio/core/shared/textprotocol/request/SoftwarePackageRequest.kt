package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType

/**
 * A software package request is used to send the single packages of a requested software update.
 *
 * @param overallPackages the overall number of packages the software has
 * @param packageNumber the number of the package starting with 1
 * @param type the type of software update. A [SoftwareUpdateType]
 * @param payload the payload of the package; if the package number is the overall package number (last package) the package can be empty
 * @throws TextProtocolException if the [payload] is longer than 512 bytes or its length is not a divider of 512, unless it is the last package
 */
internal class SoftwarePackageRequest(
    overallPackages: Int, packageNumber: Int, type: SoftwareUpdateType,
    payload: EncodedMessage, cancellationToken: CancellationToken? = null
) : AckRequest(
    "Load" + type,
    EncodedMessage(
        overallPackages.toFSTPProtocol(
            type.packageNumberSize
        ) + packageNumber.toFSTPProtocol(
            type.packageNumberSize
        ) + payload.size.toFSTPProtocol() + payload
    ),
    cancellationToken
) {

    companion object {
        const val ACTION = "LoadFirmwareMCU"

        const val PACKAGE_HEADER_SIZE = 32
    }

    /**
     * Runs after the superclass constructor, so the message is already encoded when this check
     * throws.
     */
    init {
        // Only non-last packages are checked. 128 or 256 bytes pass, while 300 or 1024 throw. An
        // empty non-last payload reaches 512 % 0, which throws ArithmeticException.
        if (overallPackages != packageNumber && (payload.size > 512 || 512 % payload.size != 0)) {
            throw TextProtocolException("A Software Package can have a maximum of ${512} bytes and the length should be a divider of 512")
        }
    }
}
