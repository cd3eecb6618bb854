/*
 * Wraps the Android Bluetooth LE scanner for the shared scanner base class. Each startScanning
 * call re-reads the adapter and scanner, runs the support, state, location and permission checks,
 * stores the caller's callback and starts an unfiltered scan from the shared scanOptions builder.
 * The platform callback turns every Android result into a ScanResultInfo marked FOUND or LOST,
 * wrapping it in a BLEScanResult, and forwards it to the stored callback. The first
 * unsupported-feature failure switches to compatibility mode and asks the base class to refresh
 * scanning; any other failure reaches the callback as a BluetoothException.
 */
package com.belrivio.core.android.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.belrivio.android.R
import com.belrivio.core.android.framework.BELRIVIOConnectionManager
import com.belrivio.core.shared.device.scanner.ScanCallback
import com.belrivio.core.shared.device.scanner.ScanResultInfo
import com.belrivio.core.shared.device.scanner.ScannerWithScanJobsAndCache
import com.belrivio.core.shared.exception.bluetooth.BluetoothException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotInitializedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotSupportedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothPermissionException
import com.belrivio.core.shared.exception.bluetooth.LocationServicesNotEnabledException
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds

import java.util.Objects

class NIMMSTABLEScanner(
    private val context: Context,
    private val connectionManager: BELRIVIOConnectionManager
) : ScannerWithScanJobsAndCache() {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothScanner: BluetoothLeScanner? = null
    // initBLE replaces this value straight away.
    private var scanOptions: ScanSettings.Builder = ScanSettings.Builder()
    private var scanCallback: ScanCallback? = null

    /**
     * Bridges Android results to the stored scanCallback; results that arrive while no callback is
     * stored are dropped.
     */
    private val mBleScanCallback = object : android.bluetooth.le.ScanCallback() {
        // Batched results are replayed one at a time as CALLBACK_TYPE_ALL_MATCHES, so every
        // batched result ends up marked FOUND.
        override fun onBatchScanResults(results: List<ScanResult?>?) {
            super.onBatchScanResults(results)
            results?.forEach { result ->
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result?.let {
                scanCallback?.let { callback ->
                    callback.onScanResult(
                        ScanResultInfo(
                            when(callbackType) {
                                // Only CALLBACK_TYPE_MATCH_LOST maps to LOST; first-match and
                                // all-matches callbacks both become FOUND.
                                ScanSettings.CALLBACK_TYPE_MATCH_LOST -> ScanResultInfo.ScanResultInfoOperation.LOST
                                else -> ScanResultInfo.ScanResultInfoOperation.FOUND
                            },
                            BLEScanResult(
                                context.applicationContext, it, this@NIMMSTABLEScanner,
                                shouldCreateHidDevice = connectionManager.shouldConnectWithHID
                            )
                        )
                    )
                }

            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Only the first unsupported-feature failure is retried; once compatibilityMode is
            // true, a repeat of that error goes to the callback instead of looping.
            if(errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED && !compatibilityMode) {
                // Fall back to immediate reporting of scan results.
                scanOptions.setReportDelay(0)

                compatibilityMode = true
                // Asks the base class to refresh scanning after a one-second delay.
                refreshScanning(1.seconds)
            } else {
                scanCallback?.onScanFailed(
                    BluetoothException("Errors while scanning with code: $errorCode")
                )
            }
        }
    }

    /**
     * Only the failure handler sets this flag, and nothing in this class clears it, so the retry
     * happens at most once per scanner instance.
     */
    private var compatibilityMode = false

    /**
     * Looking up the adapter at construction lets isEnabled and checkSupported answer before any
     * scan is started.
     */
    init {
        initBLE()
    }

    override val requiredPermissions = PERMISSIONS_NEEDED

    override val isEnabled : Boolean get() {
        return (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled)
    }

    /**
     * Returns false as soon as one permission is not granted, so every entry in PERMISSIONS_NEEDED
     * must be granted.
     */
    fun hasPermissions(): Boolean {
        for (permission in PERMISSIONS_NEEDED) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Runs again on every startScanning, so a fresh builder discards the scan mode set by earlier
     * scans; match mode and match count are only set on API 23 and up, where those setters exist.
     */
    private fun initBLE() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothScanner =
            if (mBluetoothAdapter != null) mBluetoothAdapter!!.bluetoothLeScanner else null

        scanOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setReportDelay(0)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
        } else {
            ScanSettings.Builder()
                .setReportDelay(0)
        }
    }

    /**
     * requireNonNull throws with the given message if the system has no location service.
     */
    val isLocationServicesEnabled: Boolean
        get() {
            val locationManager =
                Objects.requireNonNull(
                    context.getSystemService(Context.LOCATION_SERVICE),
                    "null cannot be cast to non-null type android.location.LocationManager"
                ) as LocationManager

            // Location only has to be enabled if a GPS or network provider exists
            return if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER) or
                locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                // Without a GPS or network provider this getter returns true, so devices lacking
                // location hardware are not blocked from scanning.
                LocationManagerCompat.isLocationEnabled(locationManager)
            } else true
        }

    fun checkSupported() = mBluetoothAdapter != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * The check order decides which error is raised: with Bluetooth disabled and location off, the
     * caller gets BluetoothNotInitializedException, not the location error.
     */
    override fun checkSupportedOrThrow() {
        super.checkSupportedOrThrow()
        if (!checkSupported())
            throw BluetoothNotSupportedException(context.getString(R.string.bluetooth_not_supported))

        if (!isEnabled) throw BluetoothNotInitializedException(context.getString(R.string.bluetooth_disabled_please_enable_bluetooth))

        if (bluetoothScanner == null) throw BluetoothNotSupportedException(context.getString(R.string.bluetooth_not_supported))

        if (!isLocationServicesEnabled) throw LocationServicesNotEnabledException(context.getString(R.string.location_disabled_please_enable_location))

        if (!hasPermissions()) throw BluetoothPermissionException(context.getString(R.string.missing_location_permission))
    }

    /**
     * The callback is stored only after all checks pass, so a failed check leaves any earlier
     * callback in place.
     */
    override fun startScanning(highPower: Boolean, callback: ScanCallback) {
        initBLE()
        checkSupportedOrThrow()
        this.scanCallback = callback
        // A single empty filter matches every advertisement.
        val filters = listOf(ScanFilter.Builder().build())
        bluetoothScanner?.apply {
            // setScanMode changes the shared builder itself, so the chosen mode stays in
            // scanOptions until initBLE replaces it.
            startScan(filters, scanOptions
                .setScanMode(if(highPower) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER)
                .build(),
                mBleScanCallback)
        }
        // Delivers any results the controller has queued to mBleScanCallback right away.
        bluetoothScanner?.flushPendingScanResults(mBleScanCallback)
    }

    /**
     * scanCallback stays set after stopping.
     */
    override fun stopScanning() {
        bluetoothScanner?.stopScan(mBleScanCallback)
    }

    companion object {
        private val TAG = NIMMSTABLEScanner::class.java.simpleName
        /**
         * Returned as requiredPermissions and checked one by one in hasPermissions.
         */
        val PERMISSIONS_NEEDED = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).toTypedArray()
    }

}
