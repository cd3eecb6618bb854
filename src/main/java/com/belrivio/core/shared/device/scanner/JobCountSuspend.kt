/*
 * Returns how many jobs the given set holds, zero when it is empty.
 */
package com.belrivio.core.shared.device.scanner

internal class JobCountSuspend {
    suspend operator fun invoke(map: HashSet<ScanJob>) = map.count()
}
