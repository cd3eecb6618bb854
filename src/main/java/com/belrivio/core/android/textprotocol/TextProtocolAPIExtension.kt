/*
 * Null-tolerant entry points: each returns null when api is null, otherwise forwards the color to
 * the matching setLEDColor extension.
 */
package com.belrivio.core.android.textprotocol

import android.graphics.Color

import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI

import kotlin.Unit

object TextProtocolAPIExtension {

    fun setLedColor(api: TextProtocolAPI?, color: Color): Task<Unit>? = api?.setLEDColor(color)

    fun setLedColor(api: TextProtocolAPI?, color: Int): Task<Unit>? = api?.setLEDColor(color)

    fun setLedColor(api: TextProtocolAPI?, color: Long): Task<Unit>? = api?.setLEDColor(color)

}
