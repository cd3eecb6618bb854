package com.belrivio.core.android.platform

/**
 * Strategy for logging, exception reporting and storing key/value state.
 */

interface IErrorHandler {
    fun log(tag: String, msg: String)
    fun logException(throwable: Throwable)
    /**
     * Setters return nothing, so callers cannot learn whether a value was stored.
     */
    fun setBool(key: String, value: Boolean)
    fun setInt(key: String, value: Int)
    fun setString(key: String, value: String)
}
