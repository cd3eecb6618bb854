/*
 * Counts the jobs in the given set that request high-power scanning.
 */
package com.belrivio.core.shared.device.scanner

internal class HighPowerJobCountSuspend {
    suspend operator fun invoke(map: HashSet<ScanJob>) = map.count { it.useHighPower }
}
