package com.belrivio.core.shared.layout.inflater

/**
 * Marks a property that is not read from an XML attribute.
 */
annotation class NoInflation
