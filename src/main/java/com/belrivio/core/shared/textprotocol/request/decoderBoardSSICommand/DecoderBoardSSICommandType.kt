/*
 * Leading command code of each frame: C6 to send a parameter value, C7 to request one.
 */
package com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand

enum class DecoderBoardSSICommandType(val hex: String) {
    PARAM_SEND("C6"),
    PARAM_REQUEST("C7")
}
