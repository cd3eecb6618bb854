/*
 * Copies a content URI into the external cache on the IO dispatcher and caps its size at
 * SOFTWARE_UPGRADE_MAX_FILE_SIZE. It then asks the connected device's software update manager to
 * parse the copy. The promise resolves with the parsed file info as a map, or rejects if the file
 * is too large or unsupported. The copied File and the parsed info are kept on the module, in
 * softwareUpgradeCacheFile and currentFileInfo.
 */
package com.belrivio

import android.content.Context
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.android.files.FilesUtil
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.model.asWritableMap
import com.soywiz.korio.file.std.localVfs

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BELRIVIOConnectionManagerModule.validateSoftwareUpgradeFile(
    filePath: String,
    context: Context,
    promise: Promise
) = withContext(Dispatchers.IO) {
    val fileUri = Uri.parse(filePath)

    val dir = context.externalCacheDir

    val outputFile = File(dir, FilesUtil.getFilenameFromContentUri(context, fileUri)!!)
    // Recorded on the module before any bytes are written.
    softwareUpgradeCacheFile = outputFile

    context.contentResolver.openInputStream(fileUri).use { inStream ->

        if (inStream!!.available() > BELRIVIOConnectionManagerModule.SOFTWARE_UPGRADE_MAX_FILE_SIZE) {
            // available() is only an estimate of bytes readable without blocking, so this is an
            // early reject; the loop below enforces the limit on the bytes actually read.
            promise.reject(Exception("File too big"))
            return@use
        }

        var total = 0L
        FileOutputStream(outputFile.absolutePath).use { outStream ->

            val buffer = ByteArray(1 * 1024)

            var read: Int
            while (inStream.read(buffer).also { read = it } != -1) {
                total += read
                // With a limit of 2048, reads of 1024, 1024 and 452 give totals of 1024, 2048 and
                // 2500; the third chunk is rejected and never written.
                if (total > BELRIVIOConnectionManagerModule.SOFTWARE_UPGRADE_MAX_FILE_SIZE) {
                    promise.reject(Exception("File too big"))
                    break
                }
                outStream.write(buffer, 0, read)
            }

            outStream.close()
        }

        // break only leaves the copy loop, so the oversized partial copy is removed here; the
        // promise was already rejected inside the loop.
        if (total > BELRIVIOConnectionManagerModule.SOFTWARE_UPGRADE_MAX_FILE_SIZE) {
            deleteSoftwareUpgradeCacheFile()
            return@use
        }

        // Parsing happens only after the full copy is on disk and under the limit.
        device!!.softwareUpdateManager.createSoftwareSendFactory(localVfs(outputFile.absolutePath))
            .await().also { fileContext ->

                currentFileInfo = fileContext.updateInfo.await()

                if (currentFileInfo!!.isSupported) {
                    promise.resolve(

                        currentFileInfo?.let {
                            if (it is ReleaseFileInfo) {
                                it.asWritableMap()
                            } else {
                                it.asWritableMap()
                            }
                        }
                    )
                } else {
                    // The user-facing message goes to JavaScript, and the same reason is also
                    // passed to handle().
                    promise.reject( Exception(currentFileInfo!!.errorReason!!.userMessage()))
                    currentFileInfo!!.errorReason!!.handle()
                }
            }
    }
}
