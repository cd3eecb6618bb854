/*
 * Maps barcode symbologies to fixed integer codes and resolves a code back to its constant,
 * returning UNKNOWN when no constant matches.
 */
package com.belrivio.barcode

enum class BarcodeType(val typeInteger: Int) {
    AustraliaPost(35),
    Aztec(45),
    Bookland(22),
    Codabar(2),
    Code11(12),
    Code128(3),
    Code39(1),
    Code93(7),
    DataMatrix(27),
    EAN13(11),
    EAN8(10),
    GS1DataBar(48),
    GS1QR(194),
    GS1128(15),
    HanXin(183),
    ISBT128(25),
    ITF(6),
    JapanPostal(34),
    Korean3of5(115),
    Maxicode(37),
    MicroPDF417(26),
    MicroQR(44),
    MSI(14),
    NetherlandsKIXCode(36),
    PDF417(17),
    QRCode(28),
    UKPostal(39),
    UPCA(8),
    UPCE(9),
    UPCE1(16),
    UPUFICSPostal(53),
    USPlanet(31),
    USPostnet(30),
    USPS(52),
    UNKNOWN(-1);

    companion object {
        fun getByType(type: Int): BarcodeType {
            // Scans every constant in declaration order; an unmatched code such as 99 yields
            // UNKNOWN, as does -1 itself.
            return values().firstOrNull { it.typeInteger == type } ?: UNKNOWN
        }
    }
}
