package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateDelegate
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import com.belrivio.core.windows.bluetooth.com.BELRIVIOBlueComPort
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Check if dongle update is available.
 *
 * @property connectionManager Needed to access comPortManager.
 */
class CheckForDongleUpdateAction(
    private val connectionManager: INIMMSTAConnectionManager?
) : WebAction(NAME) {

    /**
     * Always returns null, so the caller only learns whether the awaited update check finished or
     * threw.
     */
    override suspend fun performInternalAction(): Map<String, JsonElement>? {
        val connectManager = connectionManager
            ?: throw WebInvalidStateException("ConnectionManager is null.")

        // Without a comPortManager the action completes with no result instead of failing.
        val comPortManager = connectManager.comPortManager
            ?: // Nothing to do at the moment.
            return null

        // Tell manager to check update once data is ready.
        comPortManager.findAndPrepareComPortForScanning {
            // Ports not in OPEN state are skipped and no update check is started for them.
            if (it.state != BELRIVIOBlueComPort.ComPortState.OPEN) return@findAndPrepareComPortForScanning

            // Dongle needs to be up running. Start check for dongle update, then wait for result.
            it.checkForUpdate().await()
        }.await()

        // This call does not return any information.
        return null
    }

    /**
     * WebActionFactory for [CheckForDongleUpdateAction].
     */
    companion object :
        IWebActionFactory<CheckForDongleUpdateAction> {
        /**
         * Runs when the companion is first initialized; until then WebActionParser does not know
         * this action name.
         */
        init {
            WebActionParser.registerAction(this)
        }

        /**
         * Action name.
         */
        const val NAME = "CheckForDongleUpdate"

        /**
         * Creates a webAction from json string.
         */
        override fun factory(
            deviceListUpdateDelegate: DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): CheckForDongleUpdateAction {
            // This action only consumes connectionManager and ignore all others.
            return CheckForDongleUpdateAction(connectionManager)
        }

        override fun name(): String {
            return NAME
        }
    }
}
