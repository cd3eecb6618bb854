/*
 * Describes a device scanner that hands each search to a scan job, which reports to a listener and
 * can be started with a timeout or stopped.
 */
package com.belrivio.core.shared.device

interface BELRIVIODeviceScanner {
    val isEnabled: Boolean
    val requiredPermissions: Array<String>
    fun addScanJob(
        delegate: BELRIVIODeviceScannerListener,
        timeoutInMs: Long,
        useHighPower: Boolean = false,
        filterOnCode: ConnectionCode? = null
    ): ScanJob

    interface ScanJob {
        /**
         * This is a var, so a job's connection-code filter can be changed after the job is
         * created.
         */
        var filterOnCode: ConnectionCode?
        val isScanning: Boolean

        fun start(timeoutInMs: Long)
        fun stop()
    }
}
