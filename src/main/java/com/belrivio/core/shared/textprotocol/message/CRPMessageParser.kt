/*
 * Turns a received byte message into a CRPMessage, either as an FSTP frame with addresses, length
 * field and checksum, or as plain CRP text. The public entry points parseMessage and
 * parseClientMessage choose the route from fstpActivated. Both routes first go through
 * parseMessageWithRegex, which returns null for messages starting with '#' and throws when the
 * regex does not match. A null result means there is nothing to parse yet, while malformed input
 * ends in TextProtocolException.
 */
package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.FSTPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.belrivio.core.shared.textprotocol.security.CRC16Modbus
import com.belrivio.core.shared.util.Throws
import com.soywiz.klock.DateTime

import java.util.concurrent.CancellationException

/**
 * Parses [CRPMessage]s and its subclasses
 */
class CRPMessageParser {

    companion object {
        /**
         * Returns null rather than an error for a message whose first byte is '#', so such
         * messages are never parsed here; any other message must match the regex over its whole
         * decoded text.
         */
        private fun parseMessageWithRegex(
            message: EncodedMessage,
            regex: Regex
        ): MatchResult? {

            if (message.size > 0 && message[0] == BLE_ACTION_MSG_START) return null

            return regex.matchEntire(message.toString()) ?: run {
                throw TextProtocolException(
                    "Could not parse message $message. Does not conform to pattern or wrong encoding for $regex."
                )
            }
        }

        /**
         * Parses a [CRPMessage] out of a [message]
         *
         * @param message A message from the machine/server as [EncodedMessage]
         * @throws TextProtocolException if the message is not complete or invalid
         * @returns A [CRPMessage], or null if there is an unfinished message
         */
        @Throws(TextProtocolException::class)
        fun parseMessage(
            message: EncodedMessage,
            fstpActivated: Boolean? = false
        ): CRPMessage? {
            // When fstpActivated is null, the FSTP route is tried first. A null result is turned
            // into an exception so that it, like any FSTP parsing failure, falls back to the plain
            // CRP route.
            return when(fstpActivated) {
                true -> fstpParseMessageWithRegex(
                    message,
                    fstpScannerMessageRegex
                )
                false -> crpParseMessageWithRegex(message)
                null -> try {
                    fstpParseMessageWithRegex(message, fstpScannerMessageRegex)
                        ?: throw CancellationException("No FSTP maybe?")
                } catch (e: Throwable) {
                    crpParseMessageWithRegex(message)
                }
            }
        }

        /**
         * Routes the same way as parseMessage, but FSTP frames are matched with the client
         * pattern, where the literal prefix comes before the target address instead of after it.
         */
        @Throws(TextProtocolException::class)
        fun parseClientMessage(
            message: EncodedMessage,
            fstpActivated: Boolean? = false
        ): CRPMessage? {
            return when(fstpActivated) {
                true -> fstpParseMessageWithRegex(message, fstpClientMessageRegex)
                false -> crpParseMessageWithRegex(message)
                null -> try {
                    fstpParseMessageWithRegex(message, fstpClientMessageRegex)
                        ?: throw CancellationException("No FSTP maybe?")
                } catch (e: Throwable) {
                    crpParseMessageWithRegex(message)
                }
            }
        }

        /**
         * Parses a [FSTPMessageWithHeader] or null, depending on regex
         *
         * @param message A message from the machine/server as [EncodedMessage]
         * @throws TextProtocolException if the message is not complete or invalid
         * @returns A [FSTPMessageWithHeader], or null if there is an unfinished message
         */
        @Throws(TextProtocolException::class)
        private fun fstpParseMessageWithRegex(
            message: EncodedMessage,
            regex: Regex
        ): FSTPMessageWithHeader? {
            // Shorter input is treated as incomplete and yields null rather than an error.
            if (message.size < FSTPProtocolDefinition.HEADER_SIZE) return null
            val parsingResult = parseMessageWithRegex(message, regex) ?: return null
            try {

                // checksum
                val checksumFromProtocol = parsingResult.groupValues[CRC_GROUP]
                // The checksum covers every byte except the last four, which hold the hex checksum
                // itself. A mismatch only sets checkSumOk to false and does not reject the
                // message.
                val calculatedChecksum =
                    CRC16Modbus.getBelrivioCRCAsHex(message.byteArray.sliceArray(0..(message.size - 5)))
                val checksumOk = calculatedChecksum == checksumFromProtocol

                // message
                val contentLength = parsingResult.groupValues[CONTENT_LENGTH_GROUP]
                val lengthOfBodyInt = contentLength.parseFSTPProtocolNumberToInt()

                // The payload starts after NUXI_LENGTH plus the lengths of capture groups 1 to 3;
                // groups 0 (whole match), 4 (payload) and 5 (checksum) are skipped. Groups 1 to 3
                // are always 12, 8 and 2 characters long, so the start is NUXI_LENGTH + 22 for
                // both patterns.
                var indexStart = FSTPProtocolDefinition.NUXI_LENGTH
                for (index in parsingResult.groups.indices) {
                    if (index == 0) continue
                    if (index == 4) continue
                    if (index == 5) continue
                    indexStart += parsingResult.groups[index]!!.value.length
                }

                val indexEnd = indexStart + lengthOfBodyInt

                // Example: a length field that parses to 5 gives indexEnd = indexStart + 5, and
                // the message must then be exactly indexEnd + CRC_LENGTH bytes long, so an extra
                // or a missing payload byte is rejected.
                if (indexEnd + FSTPProtocolDefinition.CRC_LENGTH != message.size) throw TextProtocolException("Could not parse Message $message: Payload does not have the length as stated in length field")

                return FSTPMessageWithHeader(
                    sourceAddress = parsingResult.groupValues[SOURCE_ADDRESS_GROUP],
                    targetAddress = parsingResult.groupValues[TARGET_ADDRESS_GROUP],
                    byteMessageWithoutHeader = message.slice(indexStart..indexEnd - 1),
                    checkSumOk = checksumOk,
                    dateReceived = DateTime.now(),
                    originalMessage = message
                )
            } catch (e: Throwable) {
                // Passes TextProtocolException through unchanged and wraps any other failure, such
                // as an unparsable length field, so callers only ever see TextProtocolException.
                if (e is TextProtocolException) throw e
                throw TextProtocolException("Could not parse message $message due to exception", e)
            }
        }

        /**
         * Parses a [CRPMessage] or null, depending on regex
         *
         * @param message A message from the machine/server as [EncodedMessage]
         * @throws TextProtocolException if the message is not complete or invalid
         * @returns A [CRPMessage], or null if there is an unfinished message
         */
        @Throws(TextProtocolException::class)
        private fun crpParseMessageWithRegex(message: EncodedMessage): CRPMessage? {
            // Fewer than two bytes is treated as incomplete.
            if (message.size < 2) return null
            // This pattern matches any text, so the call only filters out '#'-prefixed messages by
            // returning null.
            parseMessageWithRegex(message, Regex("^[\\s\\S]*$")) ?: return null
            // CRPMessage derives its message ID from characters 1 to 2 when the text is longer
            // than three characters. Anything thrown while doing that is wrapped into
            // TextProtocolException below.
            try {
                return CRPMessage(
                    byteMessageWithoutHeader = message,
                    dateReceived = DateTime.now(),
                    originalMessage = message
                )
            } catch (e: Throwable) {
                if (e is TextProtocolException) throw e
                throw TextProtocolException("Could not parse message $message due to exception", e)
            }
        }

        private const val BLE_ACTION_MSG_START = '#'.toByte()

        /**
         * These capture-group numbers are shared by both FSTP patterns. The quoted prefix is not a
         * group, so target address, source address, length, payload and checksum keep these
         * numbers in either pattern.
         */
        private const val TARGET_ADDRESS_GROUP = 1
        private const val SOURCE_ADDRESS_GROUP = 2
        private const val CONTENT_LENGTH_GROUP = 3
        private const val PAYLOAD_GROUP = 4
        private const val CRC_GROUP = 5
        /**
         * The quoted part matches the four characters [()] literally. The payload group is greedy
         * but must leave exactly four hex characters at the end for the checksum.
         */
        private val fstpClientMessageRegex = Regex(
            "^" +
                    // TODO: Fix escaping of [() chars here
                    Regex.escape("[()]") +
                    "([0-9A-Fa-f]{12})" +
                    "([0-9A-Fa-f]{8})" +
                    "([0-9A-Fa-f]{2})" +
                    "([\\s\\S]*)" +
                    "([0-9A-Fa-f]{4})$"
        )

        private val fstpScannerMessageRegex = Regex(
            "^([0-9A-Fa-f]{12})" +
                    // TODO: Fix escaping of [() chars here
                    Regex.escape("[()]") +
                    "([0-9A-Fa-f]{8})" +
                    "([0-9A-Fa-f]{2})" +
                    "([\\s\\S]*)" +
                    "([0-9A-Fa-f]{4})$"
        )
    }
}
