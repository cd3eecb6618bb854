/*
 * Converts rule configurations into a bridge array with one map per entry, kept in list order.
 */
package com.belrivio.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

fun List<RuleConfigInfo>.asWritableArray(): WritableArray {
    val array = Arguments.createArray()
    this.forEach { ruleConfig ->
        array.pushMap(ruleConfig.asWritableMap())
    }
    return array
}
