package com.belrivio.core.shared.device

/**
 * Special connection code that carries no code
 */
object NoConnectionCode : ConnectionCode()
