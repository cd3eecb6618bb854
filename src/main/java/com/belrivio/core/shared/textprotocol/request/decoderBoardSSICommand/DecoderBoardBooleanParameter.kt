/*
 * Lists decoder board settings that take a boolean value, each paired with the hex code string
 * that identifies it in an SSI command. Every constant passes its code in as s and returns that
 * same text as hex, so the two always agree. The companion builds a lookup from hex to constant
 * once, so a code read back elsewhere can be turned into its constant through fromHex, which gives
 * null for any code not listed here.
 */
package com.belrivio.core.shared.textprotocol.request.decoderBoardSSICommand

/**
 * s is the raw code given to each constant, and hex is the member the parameter interface exposes.
 * Each constant below overrides hex with s, and a new constant should do the same to keep them
 * equal. The codes are not of one width: the list mixes two, four and six hex digits (for example
 * "00", "F140", "F80772"), so callers cannot assume a fixed length.
 */
enum class DecoderBoardBooleanParameter(val s: String):
    DecoderBoardSSICommandParameter  {
    /**
     * fromHex matches only the code string, never the constant name, so CODE_39 is found by
     * exactly "00".
     */
    CODE_39("00") {
        override val hex: String = s
    },
    CODE_128("08") {
        override val hex: String = s
    },
    UPC_A("01") {
        override val hex: String = s
    },
    UPC_E("02") {
        override val hex: String = s
    },
    /**
     * Letters in these codes are uppercase, and the lookup compares strings exactly, so
     * fromHex("0C") returns UPC_E1 while fromHex("0c") returns null.
     */
    UPC_E1("0C"){
        override val hex: String = s
    },
    EAN_8("04"){
        override val hex: String = s
    },
    BOOKLAND_EAN("53"){
        override val hex: String = s
    },
    BOOKLAND_ISBN("F140"){
        override val hex: String = s
    },
    DOT_CODE("F80772"){
        override val hex: String = s
    },
    UPD_REDUCED_QUIET_ZONE("F80509"){
        override val hex: String = s
    },
    TRANSMIT_UPC_A_CHECK_DIGIT("28"){
        override val hex: String = s
    },
    TRANSMIT_UPC_E_CHECK_DIGIT("29"){
        override val hex: String = s
    },
    TRANSMIT_UPC_E1_CHECK_DIGIT("2A"){
        override val hex: String = s
    },
    CONVERT_UPC_E_TO_A("25"){
        override val hex: String = s
    },
    CONVERT_UPC_E1_TO_A("26"){
        override val hex: String = s
    },
    EAN_8_JAN_8_EXTEND("27"){
        override val hex: String = s
    },
    UCC_COUPON_EXTENDED_CODE("55"){
        override val hex: String = s
    },
    ISSN_EAN("F169"){
        override val hex: String = s
    },
    GS1_128("0E"){
        override val hex: String = s
    },
    ISBT_128("54"){
        override val hex: String = s
    },
    ISBT_CONCATENATION("F141"){
        override val hex: String = s
    },
    CHECK_ISBT_TABLE("F142"){
        override val hex: String = s
    },
    CODE_128_REDUCED_QUIET_ZONE("F804B8"){
        override val hex: String = s
    },
    IGNORE_CODE_128_FNC4("F804E6"){
        override val hex: String = s
    },
    TRIOPTIC_CODE_39("0D"){
        override val hex: String = s
    },
    CONVERT_CODE_39_TO_CODE_32("56"){
        override val hex: String = s
    },
    CODE_32_PREFIX("E7"){
        override val hex: String = s
    },
    CODE_39_CHECK_DIGIT_VERIFICATION("30"){
        override val hex: String = s
    },
    TRANSMIT_CODE_39_CHECK_DIGIT("2B"){
        override val hex: String = s
    },
    CODE_39_FULL_ASCII_CONVERSION("11"){
        override val hex: String = s
    },
    BUFFER_CODE_39("71"){
        override val hex: String = s
    },
    CODE_39_REDUCED_QUIET_ZONE("F804B9"){
        override val hex: String = s
    },
    CODE_93("09"){
        override val hex: String = s
    },
    CODE_11("0A"){
        override val hex: String = s
    },
    CODE_11_CHECK_DIGIT_VERIFICATION("34"){
        override val hex: String = s
    },
    TRANSMIT_CODE_11_CHECK_DIGITS("2F"){
        override val hex: String = s
    },
    INTERLEAVED_2_OF_5("06"){
        override val hex: String = s
    },
    I_2_OF_5_CHECK_DIGIT_VERIFICATION("31"){
        override val hex: String = s
    },
    TRANSMIT_I_2_OF_5_CHECK_DIGIT("2C"){
        override val hex: String = s
    },
    CONVERT_I_2_OF_5_TO_EAN_13("52"){
        override val hex: String = s
    },
    I_2_OF_5_QUIET_ZONE("F804BA"){
        override val hex: String = s
    },
    DISCRETE_2_OF_5("05"){
        override val hex: String = s
    },
    CODABAR("07"){
        override val hex: String = s
    },
    CLSI_EDITING("36"){
        override val hex: String = s
    },
    NOTIS_EDITING("37"){
        override val hex: String = s
    },
    CODABAR_CHARACTERS_DETECTION("F257"){
        override val hex: String = s
    },
    MSI("0B"){
        override val hex: String = s
    },
    MSI_CHECK_DIGITS("32"){
        override val hex: String = s
    },
    CHINESE_2_OF_5("F098"){
        override val hex: String = s
    },
    MATRIX_2_OF_5("F16A"){
        override val hex: String = s
    },
    MATRIX_2_OF_5_CHECK_DIGIT("F16E"){
        override val hex: String = s
    },
    TRANSMIT_MATRIX_2_OF_5_CHECK_MATRIX("F16F"){
        override val hex: String = s
    },
    KOREAN_3_OF_5("F145"){
        override val hex: String = s
    },
    US_POSTNET("59"){
        override val hex: String = s
    },
    US_PLANET("5A"){
        override val hex: String = s
    },
    TRANSMIT_US_POSTAL_CHECK_DIGIT("5F"){
        override val hex: String = s
    },
    UK_POSTAL("5B"){
        override val hex: String = s
    },
    TRANSMIT_UK_POSTAL_CHECK_DIGIT("60"){
        override val hex: String = s
    },
    JAPAN_POSTAL("F022"){
        override val hex: String = s
    },
    AUSTRALIA_POST("F023"){
        override val hex: String = s
    },
    NETHERLANDS_KIX_CODE("F046"){
        override val hex: String = s
    },
    USPS_4CB("F150"){
        override val hex: String = s
    },
    UPU_FICS_POSTAL("F163"){
        override val hex: String = s
    },
    GS1_DATA_BAR("F052"){
        override val hex: String = s
    },
    GS1_DATA_BAR_LIMITED("F053"){
        override val hex: String = s
    },
    GS1_DATA_BAR_EXPANDED("F054"){
        override val hex: String = s
    },
    CONVERT_GS1_DATA_BAR_TO_UPC("F08D"){
        override val hex: String = s
    },
    COMPOSITE_CC_C("F055"){
        override val hex: String = s
    },
    COMPOSITE_CC_A_B("F056"){
        override val hex: String = s
    },
    COMPOSITE_TLC_39("F073"){
        override val hex: String = s
    },
    GS1_EMULATION_MODE("F0AB"){
        override val hex: String = s
    },
    PDF417("0F"){
        override val hex: String = s
    },
    MICRO_PDF_417("E3"){
        override val hex: String = s
    },
    CODE_128_EMULATION("7B"){
        override val hex: String = s
    },
    DATA_MATRIX("F024"){
        override val hex: String = s
    },
    GS1_DATA_MATRIX("F80538"){
        override val hex: String = s
    },
    MAXICODE("F026"){
        override val hex: String = s
    },
    QR_CODE("F025"){
        override val hex: String = s
    },
    GS1_QR("F8053E"){
        override val hex: String = s
    },
    MICRO_QR("F13D"){
        override val hex: String = s
    },
    AZTEC("F13E"){
        override val hex: String = s
    },
    HAN_XIN("F8048F"){
        override val hex: String = s
    },
    TRANSMIT_MACRO_PDF_CONTROL_HEADER("B8"){
        override val hex: String = s
    },
    PARAMETER_SCANNING("EC"){
        override val hex: String = s
    },
    /**
     * Locking and unlocking are two separate constants with their own codes, not one setting that
     * carries a true or false value.
     */
    LOCK_PARAMETER_SCANNING("F222"){
        override val hex: String = s
    },
    UNLOCK_PARAMETER_SCANNING("F223"){
        override val hex: String = s
    },
    TRANSMIT_MSI_CHECK_DIGIT("2E"){
        override val hex: String = s
    },
    MSI_CHECK_DIGIT_ALGORITHM("33"){
        override val hex: String = s
    },
    DISPLAY_MODE("F1CC"){
        override val hex: String = s
    };

    /**
     * Holds the reverse index shared by all constants. It is filled once, when the enum class is
     * first initialized, after every constant already exists.
     */
    companion object {
        /**
         * associateBy walks values() in declaration order and keeps the last constant for any
         * repeated key. The codes listed are all distinct, but a new constant that reused one
         * would leave fromHex returning only the later entry.
         */
        private val map = DecoderBoardBooleanParameter.values().associateBy(DecoderBoardBooleanParameter::hex)
        /**
         * Returns the matching constant, or null when the string is not a listed code, including
         * codes with surrounding spaces, since no trimming or case folding is done.
         */
        fun fromHex(hex: String) = map[hex]
    }
}
