package com.belrivio

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.belrivio.core.shared.promise.Task
import com.soywiz.korio.file.VfsFile

class ExportLogsSuccessHandler(private val promise: Promise): (Task<VfsFile?>) -> Unit {
  override fun invoke(task: Task<VfsFile?>) {
    // Resolves JS with the exported log file's absolute path as a string.
    promise.resolve(Uri.parse(task.result?.absolutePath).toString())
  }
}
