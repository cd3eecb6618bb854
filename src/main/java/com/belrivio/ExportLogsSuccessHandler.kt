package com.belrivio

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.soywiz.korio.file.VfsFile

class ExportLogsSuccessHandler(private val promise: Promise): (VfsFile?) -> Unit {
  override fun invoke(file: VfsFile?) {
    // Resolves JS with the exported log file's absolute path as a string, or null when there is no file.
    promise.resolve(file?.absolutePath?.let { Uri.parse(it).toString() })
  }
}
