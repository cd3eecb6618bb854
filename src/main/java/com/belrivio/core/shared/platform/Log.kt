package com.belrivio.core.shared.platform

import com.belrivio.core.shared.framework.INIMMSTAConnectionManager

/** The SDK's logger: forwards to the LogInterface that the host gave to Platform.set. */
object Log {
    fun d(tag: String, message: String) = Platform.logInterface.d(tag, message)
    fun i(tag: String, message: String) = Platform.logInterface.i(tag, message)
    fun w(tag: String, message: String) = Platform.logInterface.w(tag, message)
    fun e(tag: String, message: String) = Platform.logInterface.e(tag, message)
    fun w(tag: String, message: String, throwable: Throwable) = Platform.logInterface.w(tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable) = Platform.logInterface.e(tag, message, throwable)
    fun exportLogToFile(connectionManager: INIMMSTAConnectionManager?) = Platform.logInterface.exportLogToFile(connectionManager)
}
