/*
 * Reads the bytes of the first device-compatible update package from an opened archive, storing
 * the package's file name in a shared ref the caller can read afterwards.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.device.BELRIVIODevice
import com.soywiz.korio.file.VfsFile

import kotlin.jvm.internal.Ref

internal class ReadLockedBlock(
    private val strategy: BELRIVIOUpdateFileSenderStrategy,
    private val device: BELRIVIODevice,
    private val filename: Ref.ObjectRef<String?>
) {
    suspend operator fun invoke(file: VfsFile): ByteArray {
        // Picks the first package that has no compatibility issues with the connected device
        filename.element = strategy.getUpdateFileInfo()!!.packages!!.first { it.compatibilityIssues(device.deviceVersions!!).isEmpty() }.file
        // The throw mirrors an unset lateinit read.
        val name = filename.element
            ?: throw UninitializedPropertyAccessException("lateinit property filename has not been initialized")
        return file[name].readAll()
    }
}
