/*
 * Constants for the protocol layout: address, content, header and CRC field sizes, two terminator
 * byte values and the NUXI field settings.
 */
package com.belrivio.core.shared.textprotocol.definition

class FSTPProtocolDefinition {
    companion object {
        const val SCANNER_ADDR_LENGTH: Int = 8
        const val CLIENT_ADDR_LENGTH: Int = 12
        const val CONTENT_LENGTH: Int = 2
        const val HEADER_SIZE: Int = 30
        const val CRC_LENGTH: Int = 4

        const val DESIRED_TERMINATOR: Byte = 0
        const val DEFAULT_TERMINATOR: Byte = 13

        const val NUXI_LENGTH: Int = 4
        const val NUXI_AVOIDANCE: String = "[()]"
    }
}
