// Replacement for the Intel HEX parser library cz.jaybee.intelhex (DataListener): only the members the code calls.
package cz.jaybee.intelhex

/** Receives the records read by [Parser]. */
interface DataListener {
    /** A data record: [data] starts at the absolute [address]. */
    fun data(address: Long, data: ByteArray)

    /** The end-of-file record was read. */
    fun eof()
}
