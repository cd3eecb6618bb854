/*
 * Builds LED, vibrator and beeper burst descriptions from three nested objects in a web action's
 * JSON payload and sends them together in one device API call, suspending until it completes. The
 * companion object registers its factory with the parser when initialized, and the factory passes
 * on only the payload and device it receives. Each nested object is read on its own, so any of
 * them may be absent and its burst is then built entirely from defaults.
 */
package com.belrivio.core.shared.webserver.actions

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.framework.INIMMSTAConnectionManager
import com.belrivio.core.shared.textprotocol.action.BeeperBurst
import com.belrivio.core.shared.textprotocol.action.LEDBurst
import com.belrivio.core.shared.textprotocol.action.VibratorBurst
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.webserver.WebActionParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TriggerBurstsAction(
  dataJson: JsonObject?,
  device: BELRIVIODevice?
) :
  WebAction(
    NAME,
    dataJson,
    device
  ) {

  override val needsDevice = true

  companion object : IWebActionFactory<TriggerBurstsAction> {
    const val NAME = "TriggerBursts"

    init {
      WebActionParser.registerAction(this)
    }

    override fun factory(
      deviceListUpdateDelegate: INIMMSTAConnectionManager.DeviceListUpdateDelegate,
      dataJson: JsonObject?,
      device: BELRIVIODevice?,
      connectionManager: INIMMSTAConnectionManager?
      ) =
      TriggerBurstsAction(
        dataJson, device
      )

    override fun name() = NAME
  }

  override suspend fun performInternalAction(): Map<String, JsonElement>? {
    val ledBurstBuilder = LEDBurst.Builder()
    // Each key is looked up again under "ledBurst"; if "ledBurst" is absent every lookup is null
    // and the default applies, but a "ledBurst" value that is not an object makes jsonObject
    // throw.
    val burstColorR = dataJson?.get("ledBurst")?.jsonObject?.get("red")?.jsonPrimitive?.intOrNull ?: 0
    val burstColorG = dataJson?.get("ledBurst")?.jsonObject?.get("green")?.jsonPrimitive?.intOrNull ?: 0
    val burstColorB = dataJson?.get("ledBurst")?.jsonObject?.get("blue")?.jsonPrimitive?.intOrNull ?: 0
    // Absent channels default to 0, so {"ledBurst": {"red": 255}} yields Color(255, 0, 0).
    val ledBurstColor = Color(burstColorR, burstColorG, burstColorB)
    val ledBurstRepeats = dataJson?.get("ledBurst")?.jsonObject?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
    val ledBurstDuration = dataJson?.get("ledBurst")?.jsonObject?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
    val ledBurstPulseDuration = dataJson?.get("ledBurst")?.jsonObject?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
    // With no "ledBurst" object this builds Color(0, 0, 0) with repeats 1, duration 10 and pulse
    // duration 10.
    val ledBurst = ledBurstBuilder.color(ledBurstColor).burst().repeats(ledBurstRepeats).duration(ledBurstDuration).pulseDuration(ledBurstPulseDuration).build()

    val vibBurstBuilder = VibratorBurst.Builder()
    // Defaults match the beeper-only action: intensity 0, repeat 1, duration 10, pulse duration
    // 10.
    val vibBurstIntensity = dataJson?.get("vibratorBurst")?.jsonObject?.get("intensity")?.jsonPrimitive?.intOrNull ?: 0
    val vibBurstRepeats = dataJson?.get("vibratorBurst")?.jsonObject?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
    val vibBurstDuration = dataJson?.get("vibratorBurst")?.jsonObject?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
    val vibBurstPulseDuration = dataJson?.get("vibratorBurst")?.jsonObject?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
    val vibBurst = vibBurstBuilder.intensity(vibBurstIntensity).burst().repeats(vibBurstRepeats).duration(vibBurstDuration).pulseDuration(vibBurstPulseDuration).build()

    val beepBurstBuilder = BeeperBurst.Builder()
    val beepBurstIntensity = dataJson?.get("beeperBurst")?.jsonObject?.get("intensity")?.jsonPrimitive?.intOrNull ?: 0
    val beepBurstRepeats = dataJson?.get("beeperBurst")?.jsonObject?.get("repeat")?.jsonPrimitive?.intOrNull ?: 1
    val beepBurstDuration = dataJson?.get("beeperBurst")?.jsonObject?.get("duration")?.jsonPrimitive?.intOrNull ?: 10
    val beepBurstPulseDuration = dataJson?.get("beeperBurst")?.jsonObject?.get("pulseDuration")?.jsonPrimitive?.intOrNull ?: 10
    val beepBurst = beepBurstBuilder.intensity(beepBurstIntensity).burst().repeats(beepBurstRepeats).duration(beepBurstDuration).pulseDuration(beepBurstPulseDuration).build()
    // A null device or api skips the call, so no burst is sent and the action still returns
    // normally, with null as its result map.
    device?.api?.triggerBursts(ledBurst, vibBurst, beepBurst)?.await()
    return null
  }
}
