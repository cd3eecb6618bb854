/*
 * Constants for the text protocol's framing: field lengths, the one-character message type
 * indicators, message ID wrap-around settings and advertising event names.
 */
package com.belrivio.core.shared.textprotocol.definition

class CRPProtocolDefinition {
    companion object {
        // length
        const val MESSAGE_TYPE_LENGTH = 1
        const val MESSAGE_ID_LENGTH = 2

        const val RESPONSE_INDICATOR = '!'
        const val REQUEST_INDICATOR = '?'
        const val EVENT_RESPONSE_INDICATOR = '-'
        const val EVENT_INDICATOR = '+'

        const val MSG_ID_MODULO = 256
        /**
         * With a modulo of 256 this is 32, so an ID is compared across the wrap-around when the
         * gap is 32 or more.
         */
        const val MSG_ID_MIN_DISTANCE = MSG_ID_MODULO / 8

        const val EVENT_DID_ENABLE_ADV = "#didEnableAdv"
        const val EVENT_DID_DISABLE_ADV = "#didDisableAdv"
    }
}
