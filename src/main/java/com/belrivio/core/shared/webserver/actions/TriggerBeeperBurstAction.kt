/*
 * Reads optional beeper burst settings from a web action's JSON payload and passes them to the
 * device API, suspending until the device call completes. The companion object registers its
 * factory with the parser, so requests named by NAME build this action.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class TriggerBeeperBurstAction(
  dataJson: JsonObject?,
  device: BELRIVIODevice?
) :
  WebAction(
    NAME,
    dataJson,
    device
  ) {

  override val needsDevice = true

  companion object : IWebActionFactory<TriggerBeeperBurstAction> {
    const val NAME = "TriggerBeeperBurst"

    init {
      // Runs when the companion object is initialized, so the parser only knows this action once
      // the class has been loaded.
      WebActionParser.registerAction(this)
    }

    override fun factory(
      deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
      dataJson: JsonObject?,
      device: BELRIVIODevice?,
      connectionManager: INIMMSTAConnectionManager?
      ) =
      TriggerBeeperBurstAction(
        dataJson, device
      )

    override fun name() = NAME
  }

  override suspend fun performInternalAction(): Map<String, JsonElement>? {
    // A missing key, or a value that cannot be read as an Int, falls back to the default; e.g.
    // {"repeat": 3} gives 3, 10, 10, 0.
    val repeat = dataJson?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
    val duration = dataJson?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
    val pulseDuration = dataJson?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
    val intensity = dataJson?.get("intensity")?.jsonPrimitive?.intOrNull ?: 0
    device?.api?.triggerBeeperBurst(repeat, duration, pulseDuration, intensity)?.await()
    return null
  }
}
