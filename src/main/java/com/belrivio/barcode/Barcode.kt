/*
 * Wraps a barcode string and an optional symbology type as a CharSequence, passing indexing,
 * length and slicing through to that string.
 */
package com.belrivio.barcode

open class Barcode @JvmOverloads constructor(
    open val barcode: String,
    open val type: BarcodeType? = null,
): CharSequence {

    override operator fun get(index: Int) = barcode[index]

    override val length: Int
        get() = barcode.length

    open val originalBarcode: Barcode
        get() = Barcode(barcode, type)

    override fun toString() = barcode

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only instances of exactly the same class can be equal, and only the text is compared, so
        // two barcodes that differ only in type are equal.
        if (javaClass != other?.javaClass) return false
        return barcode == (other as Barcode).barcode
    }

    override fun hashCode() = barcode.hashCode()

    override fun subSequence(
        startIndex: Int,
        endIndex: Int
    ): CharSequence {
        return barcode.subSequence(startIndex, endIndex)
    }
}
