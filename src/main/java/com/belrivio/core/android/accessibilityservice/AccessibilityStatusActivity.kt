/*
 * Shows the user three status cards (accessibility service enabled, device connected, HID state)
 * and drives the device connection from them. onCreate binds the service through
 * BELRIVIOServiceConnection, and the completion callback wires the card clicks and may open the
 * connection screen. As the BELRIVIOEventHandler, the activity loads barcode rules and settings
 * from raw resources while connecting, refreshes the cards on every connection event, and
 * reconnects after a disconnect. The didShowOtherActivity flag is shared by onResume, both
 * startActivity overloads, connectToHS50 and didDisconnect, and it survives recreation through the
 * saved instance state.
 */
package com.belrivio.core.android.accessibilityservice

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.belrivio.android.R
import com.belrivio.core.android.about.AboutActivity
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.android.device.setLayout
import com.belrivio.core.android.exception.isIgnorable
import com.belrivio.core.android.firmwareupgrade.SoftwareUpgradeActivity
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.util.StreamUtils
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.settings.HS50Settings
import com.belrivio.ruleExecutor.BarcodeRules

class AccessibilityStatusActivity : AppCompatActivity(), BELRIVIOEventHandler {
    companion object {
        const val TAG = "AccessibilityStatus"
        const val EXTRA_DID_SHOW_OTHER_ACTIVITY = "didShowOtherActivity"
    }

    /**
     * True while this activity has sent the user to another screen on purpose. The next onResume
     * clears it instead of auto-connecting, so coming back from the connection screen does not
     * open that screen again at once.
     */
    private var didShowOtherActivity: Boolean = false

    private var enabledCard: CardView? = null
    private var enabledIcon: ImageView? = null
    private var enabledText: TextView? = null
    private var enabledSubText: TextView? = null
    private var connectedCard: CardView? = null
    private var connectedIcon: ImageView? = null
    private var connectedText: TextView? = null
    private var connectedSubText: TextView? = null
    private var hidCard: CardView? = null
    private var hidIcon: ImageView? = null
    private var hidText: TextView? = null
    private var hidSubText: TextView? = null

    private var isActivityVisible = false

    /**
     * Assigned in onCreate and used by onResume, the menu callbacks and onDestroy, all of which
     * run after onCreate.
     */
    private lateinit var serviceConnection: BELRIVIOServiceConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = applicationName
        setContentView(R.layout.belrivio_activity_accessibility_status)

        // On a fresh launch this is false, so the first onResume may auto-connect. On recreation
        // the value saved in onSaveInstanceState is restored.
        didShowOtherActivity = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_DID_SHOW_OTHER_ACTIVITY)

        bindViews()
        // The callback runs once binding completes. Reading it.result rethrows a binding failure,
        // so that failure reaches the catch block, where it is reported and shown as a toast.
        serviceConnection = BELRIVIOServiceConnection.bindServiceToActivity(this).onComplete {
            try {
                it.result
                initViews()
                // If the service is enabled but no device is connected, the connection screen
                // opens. If the activity is recreated while a device is still connected,
                // didConnectAndInit is replayed so the cards refresh and, when enabled, the task
                // moves to the back again.
                if (isEnabled && !isConnected) {
                    connectToHS50()
                } else if (savedInstanceState != null && isConnected) {
                    didConnectAndInit(serviceConnection.currentDevice!!)
                }
            } catch (throwable: Throwable) {
                Platform.analytics.handleError(throwable)
                runOnUiThread { Toast.makeText(this, throwable.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    private val applicationName: String
        get() {
            val applicationInfo = this.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means the label is not a string resource, so the literal
            // nonLocalizedLabel is used instead.
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else this.getString(stringId)
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_DID_SHOW_OTHER_ACTIVITY, didShowOtherActivity)
    }

    override fun onResume() {
        super.onResume()
        updateView()
        // The isReady check is needed because binding is asynchronous: this onResume can run
        // before the onCreate callback has fired. After another screen was shown, the flag is only
        // reset and no connection is started.
        if (!didShowOtherActivity) {
            if (serviceConnection.isReady && isEnabled && !isConnected) {
                connectToHS50()
            }
        } else {
            didShowOtherActivity = false
        }
        isActivityVisible = true
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    private fun bindViews() {
        enabledCard = findViewById(R.id.belrivio_status_enabled_card)
        enabledIcon = findViewById(R.id.belrivio_status_enabled_icon)
        enabledText = findViewById(R.id.belrivio_status_enabled_text)
        enabledSubText = findViewById(R.id.belrivio_status_enabled_subtext)

        connectedCard = findViewById(R.id.belrivio_status_connected_card)
        connectedIcon = findViewById(R.id.belrivio_status_connected_icon)
        connectedText = findViewById(R.id.belrivio_status_connected_text)
        connectedSubText = findViewById(R.id.belrivio_status_connected_subtext)

        hidCard = findViewById(R.id.belrivio_status_hid_card)
        hidIcon = findViewById(R.id.belrivio_status_hid_icon)
        hidText = findViewById(R.id.belrivio_status_hid_text)
        hidSubText = findViewById(R.id.belrivio_status_hid_subtext)

    }

    /**
     * Called only from the binding callback, so the cards cannot be tapped before the service
     * connection exists.
     */
    fun initViews() {
        runOnUiThread {
            enabledCard?.setOnClickListener { enableAccessibilityService() }
            connectedCard?.setOnClickListener { connectToHS50() }
            updateView()
        }
    }

    /**
     * Each card's icon and text come from isEnabled and isConnected; a true value shows the
     * correct icon with an empty subtext. The HID card appears only for a connected
     * BELRIVIOHidDeviceImpl whose shouldConnectHID() is true, and allowHid picks the active or
     * inactive wording. invalidateOptionsMenu makes onPrepareOptionsMenu swap the connect and
     * disconnect items.
     */
    fun updateView() {
        runOnUiThread { ->

            enabledIcon?.let { setIcon(it, isEnabled) }
            enabledText?.setText(getString(if (isEnabled) R.string.belrivio_status_enabled_text else R.string.belrivio_status_disabled_text))
            enabledSubText?.setText(if (isEnabled) "" else getString(R.string.belrivio_status_disabled_subtext))

            connectedIcon?.let { setIcon(it, isConnected) }
            connectedText?.setText(getString(if (isConnected) R.string.belrivio_status_connected_text else R.string.belrivio_status_disconnected_text))
            connectedSubText?.setText(if (isConnected) "" else getString(R.string.belrivio_status_disconnected_subtext))

            val device: BELRIVIODevice? = serviceConnection.currentDevice
            if (isConnected && device is BELRIVIOHidDeviceImpl && device.shouldConnectHID()) {
                if (device.allowHid) {
                    hidIcon?.let { setIcon(it, true) }
                    hidText?.setText(getString(R.string.belrivio_status_hid_active_text))
                    hidSubText?.setText("")
                } else {
                    hidIcon?.let { setIcon(it, false) }
                    hidText?.setText(getString(R.string.belrivio_status_hid_inactive_text))
                    hidSubText?.setText(getString(R.string.belrivio_status_hid_inactive_subtext))
                }
                hidCard?.visibility = View.VISIBLE;
            } else {
                hidCard?.visibility = View.GONE;
            }

            invalidateOptionsMenu()
        }
    }

    fun enableAccessibilityService() {
        if (!isEnabled) {
            val enableServiceIntent =
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            // Passing false leaves the flag cleared. After the user enables the service in system
            // settings and comes back, onResume sees isEnabled true and not connected, and opens
            // the connection screen.
            startActivity(enableServiceIntent, false)
        }
    }

    fun connectToHS50() {
        if (!isConnected) {
            // Set before the connection screen is shown, so returning from it does not trigger
            // another auto-connect in onResume.
            didShowOtherActivity = true
            serviceConnection.displayConnectionActivity()
        }
    }

    val isEnabled: Boolean
        get() = BelrivioAccessibilityService.isEnabled(this)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.belrivio_menu_disconnect, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Exactly one of connect and disconnect is visible at a time.
        if (serviceConnection.isConnected) {
            menu?.findItem(R.id.connect)?.setVisible(false)
            menu?.findItem(R.id.disconnect)?.setVisible(true)
        } else {
            menu?.findItem(R.id.connect)?.setVisible(true)
            menu?.findItem(R.id.disconnect)?.setVisible(false)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.disconnect) {
            val userInitiatedReason = BluetoothDisconnectedException.Reason.USER_INITIATED;
            // A USER_INITIATED reason is passed to closeConnection. didDisconnect reconnects only
            // when the reason is not a handover and no other screen was shown.
            serviceConnection.currentDevice?.closeConnection(false, userInitiatedReason)
        }
        if (item?.itemId == R.id.connect) {
            connectToHS50()
        }
        if (item?.itemId == R.id.firmware) {
            startActivity(Intent(this, SoftwareUpgradeActivity::class.java))
        }
        if (item?.itemId == R.id.about) {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        invalidateOptionsMenu()
        return super.onOptionsItemSelected(item)
    }

    /**
     * False when there is no current device.
     */
    val isConnected: Boolean
        get() = serviceConnection.currentDevice?.isConnected ?: false

    private fun setIcon(icon: ImageView, correct: Boolean?) {
        // A null value counts as not correct and shows the error icon.
        icon.setImageResource(if (correct == true) R.drawable.belrivio_ic_correct else R.drawable.belrivio_ic_error)
    }

    /**
     * When the accessibility service is off, the connected device is sent an SOS and the
     * service-error layout, and failures from either call go to onError. didConnectAndInit does
     * not use the returned Task.
     */
    private fun showErrorIfServiceIsDisabled(device: BELRIVIODevice): Task<Unit> {
        return Task<Unit> {
            if (!isEnabled) {
                serviceConnection.currentDevice?.triggerSOS()?.onError { throwable -> onError(device, throwable) }
                serviceConnection.currentDevice?.setLayout(R.raw.nimmstaservicelayout_service_error)?.onError { throwable -> onError(device, throwable) }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceConnection.close()
    }

    override fun didStartConnecting(device: BELRIVIODevice) {
        super.didStartConnecting(device)

        // The rules are loaded when connecting starts. An empty resource leaves the device's
        // existing barcodeRules in place.
        resources.openRawResource(R.raw.belrivio_rules).use { inputStream ->
            val rulesString = StreamUtils.convertStreamToString(inputStream)
            if (rulesString.isNotEmpty()) {
                device.barcodeRules = BarcodeRules.fromString(rulesString)
            }
        }

        // The settings follow the same rule: an empty resource keeps the device's current
        // hs50Settings.
        resources.openRawResource(R.raw.hs50_settings).use { inputStream ->
            val settingsString = StreamUtils.convertStreamToString(inputStream)
            if (settingsString.isNotEmpty()) {
                device.hs50Settings = HS50Settings(settingsString)
            }
        }
        updateView()
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        super.didConnectAndInit(device)
        updateView()
        showErrorIfServiceIsDisabled(device)
        // With the service enabled, a 200 ms sleep runs first, then the whole task moves behind
        // other apps, since the service can work without this screen in front.
        if (isEnabled) {
            Task.sleep(200).onSuccess {
                moveTaskToBack(true)
            }
        }
    }

    override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) {
        updateView()
        // Reconnection is skipped while another screen is shown, or when the disconnect reason is
        // a handover.
        if (!didShowOtherActivity) {
            if (!reason.isHandover) {
                connectToHS50()
            }
        }
    }

    /**
     * Screens opened through the public overload (firmware, about) set the flag, so returning from
     * them does not auto-connect.
     */
    override fun startActivity(intent: Intent) {
        startActivity(intent, true)
    }

    /**
     * Lets a caller choose the flag value; enableAccessibilityService uses false.
     */
    private fun startActivity(intent: Intent, didShowOtherActivity: Boolean) {
        this.didShowOtherActivity = didShowOtherActivity
        super.startActivity(intent)
    }

    /**
     * Returns true on every path. Ignorable errors are dropped silently; all others are printed,
     * shown as a toast on the UI thread and reported to analytics.
     */
    override fun onError(device: BELRIVIODevice?, throwable: Throwable): Boolean {
        if (throwable.isIgnorable()) {
            return true
        }
        throwable.printStackTrace()
        runOnUiThread { Toast.makeText(this, throwable.message, Toast.LENGTH_LONG).show() }
        Platform.analytics.handleError(throwable)
        return true
    }
}
