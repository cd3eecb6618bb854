/*
 * Splits a color into red, green and blue channels for TextProtocolAPI's three-component
 * setLEDColor; JvmName fixes the Java class name.
 */
@file:JvmName("TextProtocolAPIExtensionKt")

package com.belrivio.core.android.textprotocol

import android.graphics.Color

import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI

import kotlin.Unit

/**
 * For 0xFF336699, channels are 0x33, 0x66, 0x99; alpha is dropped.
 */
fun TextProtocolAPI.setLEDColor(color: Int): Task<Unit> = this.setLEDColor(
        Color.red(color),
        Color.green(color),
        Color.blue(color)
)

fun TextProtocolAPI.setLEDColor(color: Color): Task<Unit> = this.setLEDColor(
        color.red(),
        color.green(),
        color.blue()
)

fun TextProtocolAPI.setLEDColor(color: Long): Task<Unit> = this.setLEDColor(
        Color.red(color),
        Color.green(color),
        Color.blue(color)
)
