/*
 * Configures JSON parsing to ignore keys the target type doesn't declare.
 */
package com.belrivio

import kotlinx.serialization.json.JsonBuilder

object DefaultBarcodeRulesConfigBuilder: (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
  }
}
