/*
 * An Android accessibility service that, once bound to the app's service connection, starts the
 * local web server and turns barcode scans from the connected device into queued input actions or
 * opened links. The bind completion callback sets up the shared state (serviceConnection,
 * actionQueue, disconnectJob, clipboardManager), and onUnbind tears those pieces down again.
 * Accessibility events keep BelrivioViewManager's root current and send changes of the output
 * element to WebCommunicator. Scans are dropped while the web server's socket is active.
 */
package com.belrivio.core.android.accessibilityservice

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

import com.microsoft.appcenter.utils.HandlerUtils
import com.belrivio.barcode.Barcode
import com.belrivio.core.android.accessibilityservice.actions.ActionCreator
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.exception.isIgnorable
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.webserver.BELRIVIOWebServer

import com.soywiz.klock.seconds

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BelrivioAccessibilityService : AccessibilityService(), BELRIVIOEventHandler {

    /**
     * Null until the bind completion callback creates it; the same instance is registered as the
     * ACTION_USER_PRESENT receiver and unregistered in onUnbind.
     */
    internal var actionQueue: ActionQueue? = null

    var serviceConnection: BELRIVIOServiceConnection? = null

    /** Shows the scan layout after web socket disconnects; ends with the service, or it would take the next service's disconnects. */
    private var disconnectJob: Job? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        // All setup runs inside the completion callback. If reading it.result throws, nothing
        // below runs and the outer catch reports the error.
        this.serviceConnection = BELRIVIOServiceConnection
            .bindServiceToActivity(this)
            .onComplete {
                try {
                    it.result
                    // The server is started only when not already running, so the disconnect loop
                    // is launched only by the call that started it.
                    if (!BELRIVIOWebServer.isRunning) {
                        try {
                            BELRIVIOWebServer.start(it.result.connectionManager!!)
                            // The loop waits on disconnectChannel and re-checks isRunning after
                            // each disconnect. onUnbind also cancels the job.
                            disconnectJob = GlobalScope.launch {
                                // after each web socket disconnect, show the scan layout again once 5 seconds have passed
                                while (BELRIVIOWebServer.isRunning) {
                                    BELRIVIOWebServer.disconnectChannel.receive()
                                    Task.sleep(5.seconds).onSuccess {
                                        // The layout changes only if a current device exists when
                                        // the 5-second sleep succeeds.
                                        this@BelrivioAccessibilityService.serviceConnection?.currentDevice?.let { BelrivioLayoutManager.setScanNowLayout(it) }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            // A failed server start is reported, but the rest of the setup still
                            // runs.
                            e.handle()
                            HandlerUtils.runOnUiThread { Toast.makeText(this, e.userMessage(), Toast.LENGTH_LONG).show() }
                        }
                    }
                    this.serviceConnection?.connectionManager?.startReceivingEvents(WebCommunicator)
                    it.result.connectionManager?.enableBackgroundAndNotifications()
                    this.actionQueue = ActionQueue(this)
                    // Matches the unregisterReceiver call in onUnbind.
                    registerReceiver(this.actionQueue, IntentFilter(Intent.ACTION_USER_PRESENT))
                    BelrivioLayoutManager.initialize(this)
                    // When not yet connected, didConnectAndInit sets this layout later instead.
                    if (isConnected()) {
                        BelrivioLayoutManager.setBeginScanLayout()
                    }
                    // Kept in the companion object so code without a service reference can reach
                    // it.
                    clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    Log.i(TAG, "Service Connected")
                } catch (e: Throwable) {
                    Platform.analytics.handleError(e)
                    HandlerUtils.runOnUiThread { Toast.makeText(this, e.userMessage(), Toast.LENGTH_LONG).show() }
                }
            }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        try {
            // Refreshed on every event so BelrivioViewManager searches the current window.
            if (rootInActiveWindow != null) {
                BelrivioViewManager.setRoot(rootInActiveWindow)
            }

            event?.source?.refresh()
            if (event != null) {
                // A selection change checks the output field without a node. A content change or
                // scroll is forwarded only when its source's resource id equals
                // "BELRIVIO-OUTPUT-ELEMENT", ignoring case.
                if (event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    WebCommunicator.checkBelrivioOutputField(this.serviceConnection)
                    return
                } else if ((event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) && event?.source != null && event.source.viewIdResourceName != null) {

                    if (event.source.viewIdResourceName.equals("BELRIVIO-OUTPUT-ELEMENT", ignoreCase = true)) {
                        WebCommunicator.checkBelrivioOutputField(this.serviceConnection, event.source)
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors are logged and swallowed so that later events are still processed.
            e.handle()
            Log.e(TAG, "ERROR", e)
        }
    }

    override fun onInterrupt() {
        // not yet used
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // The error layout is shown while the connection can still be checked, before it is closed
        // and nulled below.
        if (isConnected()) {
            BelrivioLayoutManager.setServiceErrorLayout()
        }

        BELRIVIOWebServer.stop()
        disconnectJob?.cancel()
        this.serviceConnection?.connectionManager?.stopReceivingEvents(WebCommunicator)
        this.serviceConnection?.close()
        this.serviceConnection = null
        // This throws IllegalArgumentException when the receiver was never registered, for example
        // when setup failed before registerReceiver ran.
        try {
            unregisterReceiver(this.actionQueue)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "ActionQueue Receiver was not registered", e)
        }
        Log.i(TAG, "Belrivio Service Connection unbound")
        return super.onUnbind(intent)
    }

    /**
     * False when serviceConnection is null.
     */
    internal fun isConnected(): Boolean {
        return this.serviceConnection?.isConnected == true
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        super.didConnectAndInit(device)
        BelrivioLayoutManager.setBeginScanLayout()
    }

    /**
     * Returns true on both paths. Ignorable errors skip the toast and analytics.
     */
    override fun onError(device: BELRIVIODevice?, throwable: Throwable): Boolean {
        if (throwable.isIgnorable()) {
            return true
        }
        throwable.printStackTrace()
        HandlerUtils.runOnUiThread { Toast.makeText(this, throwable.userMessage(), Toast.LENGTH_LONG).show() }
        Platform.analytics.handleError(throwable)
        return true
    }

    override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode, event: ScanEvent) {
        super.didScanBarcode(device, barcode, event)

        // While the web socket is active, scans are left to it and not typed here.
        if (BELRIVIOWebServer.isSocketActive) {
            return
        }

        val belrivioViewInfo = BelrivioViewManager.tryToFindBELRIVIOInputField()
        // A "belrivio:" barcode opens a link only when no BELRIVIO input field is found; otherwise
        // it is typed like any other barcode.
        if (isBELRIVIOBarcode(barcode) && belrivioViewInfo == null) {
            handleBELRIVIOBarcode(barcode)
        } else {
            // Runs on GlobalScope so this callback returns without waiting for the action package.
            // belrivioViewInfo may be null here.
            GlobalScope.launch { actionQueue!!.addActionPackage(ActionCreator.createActionPackage(device, belrivioViewInfo, barcode.toString())) }
        }
    }

    private fun isBELRIVIOBarcode(barcode: Barcode): Boolean {
        // The prefix check ignores case, so "BELRIVIO:" also matches.
        return barcode.toString().startsWith("belrivio:", ignoreCase = true)
    }

    private fun handleBELRIVIOBarcode(barcode: Barcode) {
        var link = barcode.toString()
        link = link.substring("belrivio:".length)
        if (!link.startsWith("http://", ignoreCase = true) && !link.startsWith("https://", ignoreCase = true)) {
            link = "http://$link"
        }
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(link).normalizeScheme())
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    companion object {
        const val TAG = "BelrivioService"

        var clipboardManager: ClipboardManager? = null

        /**
         * Reads the colon-separated list of flattened component names from secure settings and
         * compares each entry to this class's component. A null setting returns false, and entries
         * that fail to unflatten are skipped.
         */
        fun isEnabled(context: Context): Boolean {
            val cn = ComponentName(context, BelrivioAccessibilityService::class.java)
            val flat = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (flat != null) {
                val splitter = TextUtils.SimpleStringSplitter(':')
                splitter.setString(flat)
                while (splitter.hasNext()) {
                    val componentNameString = splitter.next()
                    val enabledService = ComponentName.unflattenFromString(componentNameString)
                    if (enabledService != null && enabledService == cn) return true
                }
            }
            return false
        }
    }

}
