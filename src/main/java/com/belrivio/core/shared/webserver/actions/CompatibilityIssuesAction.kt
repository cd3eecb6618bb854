/*
 * Awaits the given device's compatibility issues and returns them as a JSON map whose "issues" key
 * holds an array of issue names. The companion object acts as the factory: it registers itself
 * with WebActionParser when initialized and builds the action from the device alone.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.CompatibilityIssue
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager.DeviceListUpdateDelegate
import com.belrivio.core.shared.webserver.WebActionParser
import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Get compatibility issues for device.
 */
class CompatibilityIssuesAction(device: BELRIVIODevice?) : WebAction(NAME, device = device) {

    override val needsDevice = true

    override suspend fun performInternalAction(): Map<String, JsonElement> {
        // A missing device fails with WebInvalidStateException before any device call is made.
        val device = device ?: throw WebInvalidStateException("Device not connected")

        val result = device.compatibilityIssues().await()

        val resultMap = mutableMapOf<String, JsonElement>()

        val issuesJson = mutableListOf<JsonElement>()
        // Each issue becomes its name as a string, in the result's iteration order, so two issues
        // give "issues" holding both names; an empty result still yields an empty array.
        for (issue: CompatibilityIssue in result) {
            issuesJson += JsonPrimitive(issue.name)
        }

        resultMap["issues"] = JsonArray(issuesJson)

        return resultMap
    }

    /**
     * WebActionFactory for [CompatibilityIssuesAction].
     */
    companion object : IWebActionFactory<CompatibilityIssuesAction> {
        init {
            // Registration runs only once, when this companion object is first initialized.
            WebActionParser.registerAction(this)
        }

        /**
         * Action name.
         */
        const val NAME = "CompatibilityIssues"

        /**
         * Creates a webAction from json string.
         */
        override fun factory(
            deviceListUpdateDelegate: DeviceListUpdateDelegate,
            dataJson: JsonObject?,
            device: BELRIVIODevice?,
            connectionManager: INIMMSTAConnectionManager?
        ): CompatibilityIssuesAction {
            // The delegate, dataJson and connectionManager are ignored.
            return CompatibilityIssuesAction(device)
        }

        override fun name(): String {
            return NAME
        }
    }
}
