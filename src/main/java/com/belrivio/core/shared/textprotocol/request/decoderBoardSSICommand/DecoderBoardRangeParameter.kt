/*
 * Lists decoder-board parameters that take a numeric value, each pairing its hex code with the
 * inclusive range of values it accepts. DecoderBoardSSICommand writes hex into the frame after the
 * header. For a send command, it first checks the payload against payloadRange. fromHex maps a
 * code back to its constant through a table built once from every entry.
 */
package com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand

import kotlin.ranges.IntRange

/**
 * Each constant passes its code as s, and its body copies s into the interface's hex property, so
 * the two always hold the same text.
 */
enum class DecoderBoardRangeParameter(
    val s: String,
    val payloadRange: IntRange
) : DecoderBoardSSICommandParameter {
    /**
     * Ranges are inclusive, so here a payload whose bytes sum to 11 is rejected when the command
     * is built.
     */
    ILLUMINATION_BRIGHTNESS("F19D", 0..10) {
        override val hex: String = s
    },
    AIM_BRIGHTNESS("F19C", 0..10) {
        override val hex: String = s
    },
    DECODE_UPC_EAN_JAN_SUPPLEMENTALS("10", 0..12) {
        override val hex: String = s
    },
    UPC_EAN_JAN_SUPPLEMENTAL_REDUNDANCY("50", 0..255) {
        override val hex: String = s
    },
    UPC_EAN_JAN_SUPPLEMENTAL_AIM_ID_FORMAT("F1A0", 0..2) {
        override val hex: String = s
    },
    UPC_A_PREAMBLE("22", 0..2) {
        override val hex: String = s
    },
    UPC_E_PREAMBLE("23", 0..2) {
        override val hex: String = s
    },
    UPC_E1_PREAMBLE("24", 0..2) {
        override val hex: String = s
    },
    COUPON_REPORT("F1DA", 0..2) {
        override val hex: String = s
    },
    /**
     * The lower bound is 2, so a payload summing to 0 or 1 is rejected for this parameter.
     */
    ISBT_CONCATENATION_REDUNDANCY("DF", 2..20) {
        override val hex: String = s
    },
    CODE_128_SECURITY_LEVEL("F1EF", 0..3) {
        override val hex: String = s
    },
    /**
     * Codes are 1, 2 or 3 bytes long, and the frame simply concatenates them, so the computed
     * length grows to match.
     */
    I_2_OF_5_SECURITY_LEVEL("F80461", 0..3) {
        override val hex: String = s
    },
    INVERSE_1D("F14A", 0..2) {
        override val hex: String = s
    },
    AUSTRALIA_POST_FORMAT("F1CE", 0..3) {
        override val hex: String = s
    },
    GS1_DATA_BAR_LIMITED_SECURITY_LEVEL("F1D8", 0..4) {
        override val hex: String = s
    },
    UPC_COMPOSITE_MODE("F058", 0..2) {
        override val hex: String = s
    },
    COMPOSITE_BEEP_MODE("F08E", 0..2) {
        override val hex: String = s
    },
    DATA_MATRIX_INVERSE("F14C", 0..2) {
        override val hex: String = s
    },
    AZTEC_INVERSE("F14D", 0..2) {
        override val hex: String = s
    },
    HAN_XIN_INVERSE("F80490", 0..2) {
        override val hex: String = s
    },
    REDUNDANCY_LEVEL("4E", 1..4) {
        override val hex: String = s
    },
    SECURITY_LEVEL("4D", 0..3) {
        override val hex: String = s
    },
    D1_QUIET_ZONE_LEVEL("F80508", 0..3) {
        override val hex: String = s
    },
    MACRO_PDF_TRANSMIT("BC", 0..4) {
        override val hex: String = s
    },
    ESCAPE_CHARACTERS("E9", 0..2) {
        override val hex: String = s
    },
    MISC_SCANNING_PARAMETER("2D", 0..2) {
        override val hex: String = s
    }
    ;

    companion object {
        /**
         * Keyed by the hex text exactly as written, so lookups are case-sensitive. No two
         * constants share a code, so no entry overwrites another.
         */
        private val map = values().associateBy { it.hex }
        /**
         * Returns null for a code no constant uses.
         */
        fun fromHex(hex: String): DecoderBoardRangeParameter? = map[hex]
    }
}
