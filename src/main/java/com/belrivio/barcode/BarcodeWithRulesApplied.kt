/*
 * Holds a rewritten barcode string together with the Barcode it came from and reuses that
 * barcode's type; because the overridden barcode getter returns the rewritten text, the inherited
 * indexing and slicing read that text.
 */
package com.belrivio.barcode

open class BarcodeWithRulesApplied(
    private val barcodeWithRulesApplied: String,
    override val originalBarcode: Barcode
): Barcode(barcodeWithRulesApplied, originalBarcode.type) {
    override val barcode: String
        get() = barcodeWithRulesApplied

    override val length: Int
        get() = barcodeWithRulesApplied.length

    override fun toString() = barcodeWithRulesApplied

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BarcodeWithRulesApplied) return false

        if (barcodeWithRulesApplied != other.barcodeWithRulesApplied) return false
        return originalBarcode == other.originalBarcode
    }

    override fun hashCode(): Int {
        // super.hashCode hashes the overridden barcode, which is the rewritten text, so that text
        // feeds into the result twice.
        var result = super.hashCode()
        result = 31 * result + barcodeWithRulesApplied.hashCode()
        result = 31 * result + originalBarcode.hashCode()
        return result
    }
}
