package com.belrivio.core.shared.util

/**
 * Global keyboard typing delays in milliseconds, set from the keyboard settings.
 */
object KeyboardApi {
    var key_insert_delay: Int = 0
    var barcode_insert_delay: Int = 0
    var key_up_delay: Int = 0
}
