/*
 * Pairs a configuration with optional barcode rules. Its bridge map holds only the configuration's
 * fields, not the rules.
 */
package com.belrivio.model

import com.facebook.react.bridge.WritableMap
import com.belrivio.ruleExecutor.BarcodeRules
import kotlinx.serialization.Serializable

@Serializable
data class RuleConfigInfo (val configuration: Configuration, val rules: BarcodeRules?) {
    fun asWritableMap(): WritableMap {
        return this.configuration.asWritableMap()
    }
}
