package com.belrivio.core.shared.platform

import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.file.VfsFile

interface LogInterface {
    fun d(tag: String, message: String)
    fun i(tag: String, message: String)
    fun w(tag: String, message: String)
    fun e(tag: String, message: String)
    fun w(tag: String, message: String, throwable: Throwable)
    fun e(tag: String, message: String, throwable: Throwable)
    fun exportLogToFile(connectionManager: INIMMSTAConnectionManager?): Task<VfsFile?>
}
