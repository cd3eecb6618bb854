package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Overrides nothing, so every BELRIVIOExceptionInterface member keeps its interface default.
 */
class UnsupportedVersionException(message: String) : Exception(message), BELRIVIOExceptionInterface
