/*
 * Builds one SSI parameter frame for the decoder board as a hex string. The frame is a length
 * field, then the command code, source, status and a beep code (sends only), then the parameter
 * code and payload, and finally a checksum. Every part is computed once in the constructor, in
 * declaration order. A send payload is range-checked before the object can be used. Factory
 * supplies the usual payloads for enabling, disabling, setting and reading parameters.
 */
package com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand

import com.belrivio.core.shared.exception.DecoderBoardSSICommandInvalidPayloadException
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.util.format
import com.soywiz.krypto.encoding.Hex

@Suppress("HardCodedStringLiteral")
class DecoderBoardSSICommand(
    private val command: DecoderBoardSSICommandType,
    private val parameter: DecoderBoardSSICommandParameter,
    private val payload: String
) {
    /**
     * Fixed header bytes placed in every frame.
     */
    private val source = "04"
    private val status = "00"
    private val beepCode = "FF"
    /**
     * The when covers both command types exhaustively, so adding a type needs a new branch.
     * Requests omit the beep byte. Example: PARAM_SEND, ILLUMINATION_BRIGHTNESS and payload 05
     * give C60400FFF19D05.
     */
    private val hexPayload = when(command) {
        DecoderBoardSSICommandType.PARAM_SEND -> "${command.hex}${source}${status}${beepCode}${parameter.hex}${payload}"
        DecoderBoardSSICommandType.PARAM_REQUEST -> "${command.hex}${source}${status}${parameter.hex}${payload}"
    }
    /**
     * Counts the bytes of hexPayload and adds one. For the example above, 14 hex digits give 7
     * bytes, so the length is 8.
     */
    private val payloadLength = hexPayload.length / 2 + 1
    /**
     * Declared after hexPayload and payloadLength so both are set when the checksum runs. Moving
     * it above them would read unset values.
     */
    private val hexChecksum = getHexChecksum()

    /**
     * Runs after all property initializers, so the frame is already built when an out-of-range
     * payload throws.
     */
    init {
        validatePayload()
    }

    private fun validatePayload() {
       // Reads the payload as one number by summing its unsigned bytes: 05 gives 5, and an empty
       // payload gives 0.
       val payloadValue = Hex.decode(payload).sumOf { it.toUByte().toInt() }
       // Only sends are checked, so a request accepts any payload.
       if (command == DecoderBoardSSICommandType.PARAM_SEND) {
           // Parameters of neither kind get an unlimited range and never fail here.
           val expectedRange = when(parameter) {
               is DecoderBoardBooleanParameter -> 0..1
               is DecoderBoardRangeParameter -> parameter.payloadRange
               else -> Int.MIN_VALUE..Int.MAX_VALUE
           }
           if (payloadValue !in expectedRange)
               throw DecoderBoardSSICommandInvalidPayloadException("Payload $payloadValue is not in $expectedRange")
       }
    }

    private fun getHexChecksum(): String {
        // The checksum covers the length field and the body, but not itself.
        val checksumBytes = Hex.decode("${payloadLength.toFSTPProtocol()}${hexPayload}")
        var checksum = 0
        checksumBytes.forEach { checksum += it.toUByte().toInt() }
        // Subtracts the byte sum from 65536. For example, a sum of 300 gives 65236, printed as
        // FED4 with no zero padding.
        return "%X".format(UShort.MAX_VALUE.toInt() - checksum + 1)
    }

    /**
     * Emits the length, body and checksum in that order.
     */
    fun toHex(): String = "${payloadLength.toFSTPProtocol()}${hexPayload}$hexChecksum"

    object Factory {
        /**
         * Payload 00 turns a boolean parameter off; 01 below turns it on.
         */
        fun generateDisableBooleanParameterRequest(parameter: DecoderBoardBooleanParameter) =
            DecoderBoardSSICommand(DecoderBoardSSICommandType.PARAM_SEND, parameter, "00")

        fun generateEnableBooleanParameterRequest(parameter: DecoderBoardBooleanParameter) =
            DecoderBoardSSICommand(DecoderBoardSSICommandType.PARAM_SEND, parameter, "01")

        /**
         * Converts the value with toFSTPProtocol. The constructor then rejects it if its byte sum
         * lies outside the parameter's range.
         */
        fun generateSetRangeParameterRequest(parameter: DecoderBoardRangeParameter, value: Int) =
            DecoderBoardSSICommand(DecoderBoardSSICommandType.PARAM_SEND, parameter, value.toFSTPProtocol())

        /**
         * Uses an empty payload, so the frame ends at the parameter code and no range check
         * applies.
         */
        fun generateRetrieveParameterRequest(parameter: DecoderBoardSSICommandParameter) =
            DecoderBoardSSICommand(DecoderBoardSSICommandType.PARAM_REQUEST, parameter, "")
    }
}
