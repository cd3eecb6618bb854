/*
 * Opens an update archive nested inside another zip. It picks the inner update file from the outer
 * zip's listing, opens it as a zip and runs the supplied suspend block on that inner archive's
 * root, returning whatever the block returns.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.platform.Log
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.extension
import com.soywiz.korio.file.std.openAsZip

import java.io.FileNotFoundException

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList

internal class GetDoubleZipOpener(private val block: suspend (file: VfsFile) -> Any) {
    suspend operator fun invoke(zip: VfsFile): Any {
        // The outer zip has to contain exactly one .nimmstaupdate file, which is itself opened as a zip
        val innerZip = zip.list().filter { it.extension == "nimmstaupdate" }
        // No match or several matches both throw here, so the block never runs on an ambiguous
        // archive.
        if (innerZip.toList().size != 1) throw FileNotFoundException("Cannot find the single .nimmstaupdate file in zip")
        val ext = innerZip.first()
        Log.d(BELRIVIOUpdateFileSenderStrategy.TAG, "Opening inner Zip file $ext")
        // The block runs while the inner zip is open, and its result is passed straight back to
        // the caller.
        return ext.openAsZip {
            block(it)
        }
    }
}
