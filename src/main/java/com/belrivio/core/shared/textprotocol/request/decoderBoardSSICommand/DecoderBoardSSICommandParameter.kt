/*
 * Common type for the parameter codes that DecoderBoardSSICommand writes into a frame.
 */
package com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand

interface DecoderBoardSSICommandParameter {
    val hex: String
}
