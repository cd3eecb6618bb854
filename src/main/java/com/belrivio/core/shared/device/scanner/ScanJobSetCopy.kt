/*
 * Copies the job set into a new Set that later changes to the source do not affect.
 */
package com.belrivio.core.shared.device.scanner

internal class ScanJobSetCopy {
    suspend operator fun invoke(set: HashSet<ScanJob>) = set.toSet()
}
