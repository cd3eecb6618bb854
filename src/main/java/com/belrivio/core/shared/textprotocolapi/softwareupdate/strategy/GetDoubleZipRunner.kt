/*
 * Runs the supplied suspend block directly on the given file and returns its result.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.soywiz.korio.file.VfsFile

internal class GetDoubleZipRunner(private val block: suspend (file: VfsFile) -> Any) {
    suspend operator fun invoke(file: VfsFile) = block(file)
}
