/*
 * Binds a Context to the connection manager service and exposes the bound manager's device state
 * through one connection object. The companion factory starts the bind, then onServiceConnected
 * takes the service from its local binder, registers any delegate already set and completes a
 * deferred that the onComplete, onSuccess, onError and await helpers read through Task. Until
 * then, properties read null or false and the delegate and allowMultiDevice setters reach no
 * manager, so callers should wait for completion first. close clears the delegate, unbinds, and
 * runs the disconnect path itself.
 */
package com.belrivio.core.android.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.device.BELRIVIODeviceDelegate
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.promise.BELRIVIODoneCallback
import com.belrivio.core.shared.promise.BELRIVIOFailCallback
import com.belrivio.core.shared.promise.Task

import kotlinx.coroutines.CompletableDeferred

class BELRIVIOServiceConnection private constructor(private val context: Context) :
        ServiceConnection {
    private var
            connectionService: BELRIVIOConnectionManagerService? = null

    /**
     * Completed with this connection on the first bind; the shown code never completes it
     * exceptionally.
     */
    private val serviceConnectedDeferred = CompletableDeferred<BELRIVIOServiceConnection>()

    /**
     * True only while a service is held and its manager is non-null.
     */
    val isReady get() = connectionManager != null

    val isConnected get() = currentDevice?.isConnected ?: false

    val isConnecting get() = currentDevice?.isConnecting ?: false

    val currentDevice get() = connectionManager?.currentDevice

    var allowMultiDevice: Boolean
        get() {
            // The comparison with true turns a missing manager into false rather than null.
            return connectionManager?.allowMultiDevice == true
        }
        set(value) {
            connectionManager?.setAllowMultiDevice(value)
        }

    val connectionManager
        get() = connectionService?.connectionManager

    /**
     * The setter unregisters the old delegate and registers the new one with the matching pair of
     * calls: a BELRIVIODeviceDelegate uses listen and stopListening, any other handler uses
     * startReceivingEvents and stopReceivingEvents. With no manager bound, both calls are skipped
     * and only the field changes.
     */
    var delegate: BELRIVIOEventHandler? = null
        set(value) {
            val oldDelegate = field
            if (oldDelegate != null) {
                if (oldDelegate is BELRIVIODeviceDelegate) {
                    connectionManager?.stopListening(oldDelegate)
                } else {
                    connectionManager?.stopReceivingEvents(oldDelegate)
                }
            }

            if (value != null) {
                if (value is BELRIVIODeviceDelegate) {
                    connectionManager?.listen(value)
                } else {
                    connectionManager?.startReceivingEvents(value)
                }
            }

            field = value
        }

    fun displayConnectionActivity() {
        if (!this.isReady) {
            throw InvalidStateException("You should only call displayConnectionActivity after the service was connected or isReady. You can find out by calling serviceConnection.onComplete or serviceConnection.isReady.")
        }

        connectionManager!!.displayConnectionActivity()
    }

    fun enableBackgroundAndNotifications() {
        connectionManager!!.enableBackgroundAndNotifications()
    }


    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast assumes the binder is the service's in-process LocalBinder; any other binder
        // throws ClassCastException.
        this.connectionService = (binder as BELRIVIOConnectionManagerService.LocalBinder).service

        // A delegate set before binding was only stored by the setter, so it is registered here.
        if (delegate != null) {
            if (delegate is BELRIVIODeviceDelegate) {
                connectionManager?.listen(delegate as BELRIVIODeviceDelegate)
            } else {
                connectionManager?.startReceivingEvents(delegate!!)
            }
        }

        // CompletableDeferred.complete has no effect once completed, so a later reconnect does not
        // re-run callbacks.
        serviceConnectedDeferred.complete(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Unregistering has to happen before the service is dropped, because connectionManager
        // reads null afterwards.
        if (delegate != null) {
            if (delegate is BELRIVIODeviceDelegate) {
                connectionManager?.stopListening(delegate!! as BELRIVIODeviceDelegate)
            } else {
                connectionManager?.stopReceivingEvents(delegate!!)
            }
        }

        connectionService = null
    }

    /**
     * Each overload wraps the same deferred and returns this so registrations can be chained.
     */
    fun onComplete(lambda: (Task<BELRIVIOServiceConnection>) -> Unit): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onComplete(lambda)
        return this
    }

    fun onComplete(lambda: BELRIVIODoneCallback<Task<BELRIVIOServiceConnection>>): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onComplete { task -> lambda.onDone(task) }
        return this
    }

    fun onSuccess(lambda: (BELRIVIOServiceConnection) -> Unit): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onSuccess(lambda)
        return this
    }

    fun onSuccess(lambda: BELRIVIODoneCallback<BELRIVIOServiceConnection>): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onSuccess(lambda)
        return this
    }

    fun onError(lambda: (Throwable) -> Unit): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onError(lambda)
        return this
    }

    fun onError(lambda: BELRIVIOFailCallback<Throwable>): BELRIVIOServiceConnection {
        Task(serviceConnectedDeferred).onError(lambda)
        return this
    }

    suspend fun await(): BELRIVIOServiceConnection {
        return Task(serviceConnectedDeferred).await()
    }

    fun close() {
        // Clearing the delegate first unregisters it while the manager is still reachable; the
        // manual onServiceDisconnected call then finds no delegate and only drops the service,
        // since Android does not call it on unbind.
        delegate = null

        context.unbindService(this)

        onServiceDisconnected(null)
    }

    companion object {
        /**
         * One lock for all instances, so concurrent bindService calls from this factory run one at
         * a time.
         */
        private val lock: Object = Object()

        @JvmStatic
        @JvmOverloads
        fun bindServiceToActivity(
                context: Context,
                delegate: BELRIVIOEventHandler? = null
        ): BELRIVIOServiceConnection {
            AndroidPlatform.init(context)

            val connection = BELRIVIOServiceConnection(context)
            val bindIntent = Intent(context, BELRIVIOConnectionManagerService::class.java)

            synchronized(lock) {
                // BIND_AUTO_CREATE creates the service if needed; a false result means the bind
                // could not be started.
                val success = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)

                if (!success) {
                    throw InvalidStateException("Could not start binding service. Did you declare com.belrivio.core.android.ConnectionManagerService as a service in your manifest?")
                }
            }

            // An explicit delegate wins; otherwise the context itself is used when it implements
            // BELRIVIOEventHandler. If the service is not bound yet, the setter's calls do nothing
            // and onServiceConnected registers it.
            if (delegate != null) {
                connection.delegate = delegate
            } else if (context is BELRIVIOEventHandler) {
                connection.delegate = context
            }

            return connection
        }
    }
}
