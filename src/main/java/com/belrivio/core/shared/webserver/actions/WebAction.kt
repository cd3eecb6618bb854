package com.belrivio.core.shared.webserver.actions

import com.google.zxing.WriterException
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.webserver.WebActionResponse
import com.belrivio.core.shared.webserver.exception.WebDeviceException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Performs actions on the server. This is most often connecting to a device
 * and then performing a local command on the connected device (i.e. sending data, playing data, etc.).
 *
 * @param dataJson the remote/web request sent by the browser
 * @param device the instance of the connected device being controlled
 */
abstract class WebAction(
    val name: String,
    val dataJson: JsonObject? = null,
    val device: BELRIVIODevice? = null
) {
    /**
     * Determines if the action needs a [device] to be instantiated.
     */
    protected open val needsDevice = false

    /**
     * Determines if the action needs to lock a mutex to link the action to the [device].
     */
    protected open val needsMutex = device != null

    /**
     * Action that is performed after device connection checks. This should contain the main code for
     * manipulating the client's device.
     */
    @Throws(WriterException::class)
    abstract suspend fun performInternalAction(): Map<String, JsonElement>?

    /**
     * Performs the action. This checks if [needsDevice] is set and the [device] is not null.
     */
    fun performAction(): Task<WebActionResponse> = Task {
        // The outer catch covers failures before the inner try, such as in getMutexForDevice or
        // lock, so the Task always yields a response.
        try {
            if (needsDevice && device == null) {
                return@Task WebActionResponse.getErrorResponse(
                    name,
                    WebDeviceException("Device is not connected.")
                )
            } else {
                // Mutex is not reentrant: an action with needsMutex true must not lock the same
                // device mutex again in performInternalAction, or it waits forever.
                val mutex = if (needsMutex && device != null) getMutexForDevice() else null
                // The lock is taken outside the inner try, so a failed lock never leads to
                // unlocking a mutex that is not held.
                mutex?.lock()

                // Errors from the action become error responses, and finally releases the lock on
                // both paths.
                return@Task try {
                    WebActionResponse.getDataResponse(name, performInternalAction())
                } catch (ex: Throwable) {
                    WebActionResponse.getErrorResponse(name, ex)
                } finally {
                    mutex?.unlock()
                }
            }
        } catch (e: Throwable) {
            return@Task WebActionResponse.getErrorResponse(name, e)
        }
    }

    /**
     * Gets the mutex for the current [device].
     * @return the mutex for the current [device].
     */
    protected fun getMutexForDevice(): Mutex {
        val currentDevice =
            device ?: throw InvalidStateException("Device must be set")

        // There is one mutex per device, created on first use and shared by every action through
        // the companion map. Devices are matched by equals and hashCode.
        if (mutexMap[currentDevice] == null) {
            mutexMap[currentDevice] = Mutex()
        }
        return mutexMap[currentDevice]!!
    }

    override fun toString(): String {
        return "WebAction(name='$name', dataJson=$dataJson, device=$device, needsDevice=$needsDevice)"
    }

    interface IWebActionFactory<T : WebAction> {
        /**
         * Factory method for creating an instance of a [WebAction] subclass.
         *
         * @param dataJson the transmission request sent to the server
         * @param device the belrivio device instance
         * @param connectionManager the connection manager used to scan for devices
         * @return a WebAction of the current type [T].
         */
        fun factory(
            deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice? = null,
            connectionManager: INIMMSTAConnectionManager? = null
        ): T

        /**
         * Unique name for the implementing action
         *
         * @return the name of the [WebAction] as a [String]
         */
        fun name(): String
    }

    companion object {
        val mutexMap = mutableMapOf<BELRIVIODevice, Mutex>()
    }
}
