/*
 * Configures JSON parsing to skip keys the target type doesn't declare.
 */
package com.belrivio

import kotlinx.serialization.json.JsonBuilder

object AvailableBarcodeRulesConfigBuilder: (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
  }
}
