package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.soywiz.klock.seconds

/**
 * This request is a subtype of the [Request] and requests the versions of an FSTP device
 * @property cancellationToken Used for cancelling the Request
 */
class VersionsRequest(
    cancellationToken: CancellationToken? = null,
) : Request<DeviceVersions>(
    "GetVersions",
    EncodedMessage.EMPTY,
    DeviceVersions.Factory,
    cancellationToken,
) {

    /**
     * This runs after the Request constructor, so it sees the timeout the base class set. A null
     * timeout stays null; 500 ms becomes 2 s, 3 s stays.
     */
    init {
        // A set timeout is raised to at least two seconds
        timeout?.let {
            if (it < 2.0.seconds) {
                timeout = 2.0.seconds
            }
        }

    }
}
