package com.belrivio.core.shared.device

/**
 * Abstract class to enable distinct classes for different devices
 */
abstract class ConnectionCode
