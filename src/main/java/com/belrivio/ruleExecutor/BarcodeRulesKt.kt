/*
 * Builder entry point that makes a BarcodeRules, runs init on it and returns it.
 */
@file:JvmName("BarcodeRulesKt")

package com.belrivio.ruleExecutor

fun barcodeRules(init: BarcodeRules.() -> Unit): BarcodeRules {
    val rules = BarcodeRules()
    rules.init()
    return rules
}
