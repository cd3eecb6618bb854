/*
 * Task callback that ignores the task and its outcome and asks the scanner to refresh scanning
 * with a 300 ms duration.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.milliseconds

internal class ScanFailedRefreshLambda(val scanner: ScannerWithScanJobsAndCache) : (Task<Unit>) -> Unit {
    override fun invoke(task: Task<Unit>) {
        scanner.refreshScanning(300.milliseconds)
    }
}
