/*
 * Picks which screen layout the connected scanner device shows during an accessibility session:
 * begin, scan success, scan now, error, locked and service-error screens. The singleton holds the
 * service given to initialize and reaches the device through that service's connection. A null
 * anywhere in that chain skips the work silently. A success layout starts a 20-second timer that
 * switches to the scan-now screen unless an error layout or cancelTimeoutScanNowLayout cancels it
 * first. Device call failures go to onError.
 */
package com.belrivio.core.android.accessibilityservice

import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import com.belrivio.android.R
import com.belrivio.core.android.device.setLayout
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.exception.isIgnorable
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TimeoutException
import com.belrivio.core.shared.textprotocol.request.ChangeTriggerModeRequest
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.lang.substr

object BelrivioLayoutManager {

    /**
     * Null until initialize runs, and while it is null every layout method does nothing.
     */
    private var accessibilityService: BelrivioAccessibilityService? = null
    /**
     * Pending 20-second timer from setScanSuccessLayout, which is cancelled when another layout
     * takes over so the scan-now screen cannot overwrite it.
     */
    private var scanNowTask: Task<Unit>? = null
    /**
     * Last SOS signal started by setErrorLayout, used to decide whether a new one may start.
     */
    private var sosTask: Task<Unit>? = null

    fun initialize(accessibilityService: BelrivioAccessibilityService) {
        BelrivioLayoutManager.accessibilityService = accessibilityService
    }

    fun setBeginScanLayout() {
        // check if device is touch or button,
        // and set the corresponding layout
        accessibilityService?.serviceConnection?.currentDevice
                ?.api?.getDeviceVersions()?.onSuccess {
                    val protocolVersion = it.protocolVersion
                    val triggerMode = accessibilityService?.serviceConnection?.currentDevice?.preferredTriggerMode
                    // The touch layout needs protocol 0.8 or newer and a trigger mode other than
                    // Button, and a null mode counts as not Button; for example, version 0.7 gets
                    // the button layout in any mode.
                    if (protocolVersion >= Version("0.8")
                            && triggerMode != ChangeTriggerModeRequest.ScanTriggerMode.Button) {
                        accessibilityService?.serviceConnection?.currentDevice
                                ?.setLayout(R.raw.nimmstaservicebeginlayout_touch)?.onError { onError(it) }
                    } else {
                        accessibilityService?.serviceConnection?.currentDevice
                                ?.setLayout(R.raw.nimmstaservicebeginlayout_button)?.onError { onError(it) }
                    }
        }
    }

    fun setScanSuccessLayout() {
        scanNowTask?.cancel()
        // While WebCommunicator is active, no layout, LED burst or timer is started.
        if (!WebCommunicator.isActive()) {
            accessibilityService?.serviceConnection?.currentDevice
                    ?.setLayout(R.raw.nimmstaservicelayout)?.onError { onError(it) }
            accessibilityService?.serviceConnection?.currentDevice
                    ?.api?.triggerLEDBurst(4, 250, 249, "00fb00")?.onError { onError(it) }
            // 20 * 1000L gives 20000 ms, and because the previous timer was cancelled above, only
            // the latest success call's timer can fire.
            scanNowTask = Task
                    .sleep(20 * 1000L)
                    .onSuccess { accessibilityService?.serviceConnection?.currentDevice?.let { setScanNowLayout(it) } }
        }
    }

    fun setScanNowLayout(device: BELRIVIODevice) {
        if (!WebCommunicator.isActive()) {
            device.api.getDeviceVersions().onSuccess {
                if (it.protocolVersion >= Version("0.8") && device.preferredTriggerMode != ChangeTriggerModeRequest.ScanTriggerMode.Button) {
                    device.setLayout(R.raw.nimmstaservicescannowlayout_touch)
                            .onError { onError(it) }
                } else {
                    device.setLayout(R.raw.nimmstaservicescannowlayout_button)
                            .onError { onError(it) }
                }
            }
        }
        // Cleared even when WebCommunicator is active, because the timer that calls this has
        // already fired.
        scanNowTask = null
    }

    internal fun setErrorLayout(throwable: AccessibilityException): Task<Unit> {
        return Task {
            scanNowTask?.cancel()
            val sos = sosTask
            // Starts a new SOS only if none has run yet or the previous one has completed, so
            // signals do not stack.
            if (sos == null || sos.isComplete) {
                sosTask = accessibilityService?.serviceConnection?.currentDevice?.triggerSOS()?.onError { onError(it) }
            }

            // Splits the message at character 16: a 20-character message puts characters 0–15 on
            // line one and 16–19 on line two.
            val args = mapOf(
                    "error_line1" to userMessage(throwable).substr(0, 16),
                    "error_line2" to userMessage(throwable).substr(16)
            )
            accessibilityService?.serviceConnection?.currentDevice
                    ?.setLayout(R.raw.nimmstaservicelayout_error, args)?.onError { onError(it) }
        }

    }

    internal fun setScreenLockedLayout(): Task<Unit> {
        return Task {
            setErrorLayout(AccessibilityException("Device is locked"))
        }
    }

    fun setServiceErrorLayout() {
        // Runs SOS on every call without checking sosTask, and the results of both calls are not
        // passed to onError.
        accessibilityService?.serviceConnection?.currentDevice?.triggerSOS()
        accessibilityService?.serviceConnection?.currentDevice
                ?.setLayout(R.raw.nimmstaservicelayout_service_error)
    }

    private fun onError(throwable: Throwable) {
        // Ignorable errors are dropped entirely, while others are handled and shown as a toast
        // unless they are timeouts.
        if(!throwable.isIgnorable()) {
            // The toast is posted to the UI thread because Android requires UI work there.
            HandlerUtils.runOnUiThread {
               if(throwable !is TimeoutException) {
                   Toast.makeText(accessibilityService, throwable.message, Toast.LENGTH_LONG).show()
               }
            }
            throwable.handle()
        }
    }

    fun cancelTimeoutScanNowLayout() {
        // Stops the pending switch to the scan-now layout.
        scanNowTask?.cancel()
    }
}
