/*
 * Runs connection management for an Android service. onCreate sets up the BLE scanner, starts
 * AppCenter analytics once per process and unbonds idle bonded devices, while onDestroy closes the
 * manager and reports any close failure. Before each connection attempt, idle bonded devices are
 * unbonded again and then the inherited connect logic runs. enableBackgroundAndNotifications
 * optionally registers an event handler that mirrors connect, disconnect and update completion
 * into BELRIVIONotificationService. The compatibility mode is not stored here; it is read from and
 * written to the platform's high-priority handler.
 */
package com.belrivio.core.android.framework

import android.app.Application
import android.app.Service
import android.content.Intent
import android.widget.Toast
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.belrivio.android.R
import com.belrivio.core.android.bluetooth.DeviceBluetoothService
import com.belrivio.core.android.bluetooth.NIMMSTABLEScanner
import com.belrivio.core.android.device.DeviceConnectActivity
import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.bluetooth.BluetoothCompatibilityMode
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.soywiz.klock.TimeSpan

/**
 * onCreate must run before belrivioDeviceScanner is read, because the lateinit field is only
 * assigned there.
 */
open class BELRIVIOConnectionManager(
    protected val application: Application,
    protected val service: Service
) : INIMMSTAConnectionManager() {
    companion object {
        /**
         * Set once per process, so AppCenter.start is not called again when the service is
         * recreated.
         */
        private var didInitAnalytics = false
        /**
         * Shared by all instances. onCreate increments it and onDestroy decrements it, so a value
         * above 1 means a second manager was created before the first was destroyed.
         */
        var numberOfInstances = 0
    }

    override lateinit var belrivioDeviceScanner: BELRIVIODeviceScanner
        protected set

    override val allowMultiDevice: Boolean
        get() = multiDevice
    private var multiDevice = false

    override fun setAllowMultiDevice(value: Boolean) {
        multiDevice = value
    }

    private var notificationEventHandler: BELRIVIOEventHandler? = null

    /**
     * Example: with multi-device off and the current device still connecting, every clause is
     * false. The property is then false, and displayConnectionActivity shows a toast instead of
     * opening the activity.
     */
    override val allowNewConnections: Boolean
        get() = allowMultiDevice || currentDevice == null || (currentDevice?.isConnected == false && currentDevice?.isConnecting == false)

    @Deprecated("deprecated", ReplaceWith("device.isConnected"))
    val isConnected: Boolean
        get() = currentDevice?.isConnected == true

    /**
     * Derived from two handler flags. Whether the mode can change picks DISABLED/ACTIVATED or
     * DISABLED_BLACKLIST/ACTIVE_WHITELIST, and shouldSupportHighPriority picks the disabled
     * variant of that pair.
     */
    override var bluetoothCompatibilityMode: BluetoothCompatibilityMode
        get() = with(AndroidPlatform.platform.highPriorityHandler) {
            if (canChangeHighPriorityMode()) {
                when {
                    shouldSupportHighPriority() -> BluetoothCompatibilityMode.DISABLED
                    else -> BluetoothCompatibilityMode.ACTIVATED
                }
            } else {
                when {
                    shouldSupportHighPriority() -> BluetoothCompatibilityMode.DISABLED_BLACKLIST
                    else -> BluetoothCompatibilityMode.ACTIVE_WHITELIST
                }
            }
        }
        set(value) {
            // Any target mode whose canChange is false is rejected with an exception.
            if (!value.canChange) {
                throw InvalidArgumentException(
                    "Cannot set bluetooth compatibility mode" +
                            " as it won't change anything."
                )
            }
            with(AndroidPlatform.platform.highPriorityHandler) {
                // The current mode must also be changeable; if it is not, the setter returns
                // without touching the handler.
                if (bluetoothCompatibilityMode.canChange) {
                    // An active target mode marks high priority as unsupported, and an inactive
                    // one re-enables it.
                    if (value.isActive) {
                        markHighPriorityNotSupported()
                    } else {
                        reenableHighPriority()
                    }
                }
            }
        }

    /**
     * Becomes true once enableBackgroundAndNotifications has run, because that is the only place
     * the handler is assigned.
     */
    val notificationServiceInitalized: Boolean
        get() = notificationServiceEventHandler != null

    private var notificationServiceEventHandler: BELRIVIOEventHandler? = null

    /**
     * When set, displayConnectionActivity invokes this instead of launching DeviceConnectActivity.
     */
    var displayConnectActivityAction: (suspend () -> Unit)? = null

    fun onCreate() {
        numberOfInstances++
        if (numberOfInstances > 1) {
            // The duplicate is only reported to analytics, and setup continues for the new
            // instance.
            Platform.analytics.handleError(InvalidStateException("Multiple Services created at same time"))
        }

        // Assigned on every onCreate, so a recreated service gets a new scanner bound to this
        // manager.
        belrivioDeviceScanner = NIMMSTABLEScanner(application.applicationContext, this)
        if (!didInitAnalytics) {
            didInitAnalytics = true
            AppCenter.start(application, "<APP_CENTER_SECRET>",
                Analytics::class.java)
        }

        // Failures of the unbonding task are not thrown; they are forwarded to listeners through
        // onError.
        unpairNonPaired().onError {
            onError(it)
        }
    }

    var shouldConnectWithHID = false

    fun enableBackgroundAndNotifications() {
        // This guard turns repeated calls into no-ops, so the handler is registered only once.
        if (notificationServiceInitalized) {
            return
        }
        notificationServiceEventHandler = object : BELRIVIOEventHandler {
            override fun didConnectAndInit(device: BELRIVIODevice) {
                super.didConnectAndInit(device)
                BELRIVIONotificationService.showPermanentNotification(true)
            }

            override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) {
                super.didDisconnect(device, reason)
                BELRIVIONotificationService.showPermanentNotification(false)
                BELRIVIONotificationService.showDisconnectedNotification()
            }

            override fun softwareUpdateProgress(
                device: BELRIVIODevice,
                progress: SoftwareUpdateProgress
            ) {
                super.softwareUpdateProgress(device, progress)
                if (progress.complete) {
                    BELRIVIONotificationService.showUpgradeDoneNotification(device)
                }
            }
        }

        // Registered before the notification service is initialized, so later connect and
        // disconnect events update the notification.
        startReceivingEvents(notificationServiceEventHandler!!)

        BELRIVIONotificationService.initialize(service, this)
        // The first permanent notification reflects whether the current device is already
        // connected.
        BELRIVIONotificationService.showPermanentNotification(this.isConnected)
    }

    fun onDestroy() {
        numberOfInstances--
        BELRIVIONotificationService.hidePermanentNotification()
        Platform.analytics.trackEvent("CONNECTION_MANAGER_DESTROYED")
        // Reading result rethrows a failed close, and the error is then passed to listeners.
        close().onComplete {
            try {
                it.result
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    override fun connectAsyncInternal(
        connectionInfo: Any,
        cancellationToken: CancellationToken?,
        deviceFound: ((BELRIVIODeviceScannerListener.SearchScanResult) -> Unit)?,
        scanTimeout: TimeSpan?,
        scanningDoesNotFindAnyDeviceCallback: ((Boolean) -> Unit)?
    ): Task<BELRIVIODevice> {
        return Task(cancellationToken) {
            // Unbonding runs to completion first, and cancellation is checked before the inherited
            // connect starts.
            unpairNonPaired().await()
            throwIfCancel()
            // Passes the token of the enclosing Task, so cancelling the returned task also reaches
            // the inherited connect.
            super.connectAsyncInternal(
                connectionInfo,
                this.cancellationToken,
                deviceFound,
                scanTimeout,
                scanningDoesNotFindAnyDeviceCallback)
                .await()
        }
    }

    override fun displayConnectionActivity(shouldFinishActivityOnNewOtherConnection: Boolean): Task<Unit> {
        return Task {
            if (allowNewConnections) {
                if (displayConnectActivityAction != null) {
                    displayConnectActivityAction!!.invoke()
                } else {
                    val intent = Intent(
                        application,
                        DeviceConnectActivity::class.java
                    )
                    // Android requires this flag when an activity is started from an Application
                    // context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("finishOnNewConnection", shouldFinishActivityOnNewOtherConnection)
                    application.startActivity(intent)
                }
            } else {
                // The toast is posted to the main thread, where Android expects UI calls.
                AndroidPlatform.platform.postToMainThread {
                    Toast.makeText(
                        application,
                        application.getString(R.string.already_connected_or_reconnecting),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // Unpairs every bonded device that is neither connected nor connecting.
    private fun unpairNonPaired(): Task<Unit> {
        return Task {
            DeviceBluetoothService.getBondedDevices(application.applicationContext)
                .map {
                    // Each bonded device is looked up by MAC address among the current devices,
                    // and a null result counts as idle.
                    currentDevices
                        .get(BluetoothDeviceMacAddress(it.bleDevice.address))
                        .let { nullableDevice ->
                            if ((nullableDevice == null || !nullableDevice.isConnected) && (nullableDevice == null || !nullableDevice.isConnecting)) {
                                it.unpairDevice()
                            }
                        }
                }.filterIsInstance<Task<*>>()
                .let {
                    // map yields unpairDevice's result or Unit, and filterIsInstance keeps only
                    // the Tasks. This call waits for all of them, so the outer task finishes only
                    // after every unbond completes, and finishes at once if none were started.
                    Task.whenTasks(it).waitForResult()
                }
        }
    }

    /**
     * Passes the error to every listener with a null device argument.
     */
    fun onError(error: Throwable) {
        notifyListeners { it.onError(null, error) }
    }
}
