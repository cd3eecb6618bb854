package com.belrivio.core.shared.textprotocol.definition

import com.belrivio.core.shared.util.Color

/**
 * Plain-function forms of the extensions in FSTPProtocolDefinitionKt.
 */
fun toFSTPProtocol(value: Int): String = value.toFSTPProtocol()

fun toFSTPProtocol(value: Int, padLength: Int): String = value.toFSTPProtocol(padLength)

fun toFSTPProtocol(color: Color): String = color.toFSTPProtocol()

fun parseFSTPProtocolNumberToInt(value: String): Int = value.parseFSTPProtocolNumberToInt()

fun parseFSTPProtocolNumberToInt(value: Byte): Int = value.parseFSTPProtocolNumberToInt()
