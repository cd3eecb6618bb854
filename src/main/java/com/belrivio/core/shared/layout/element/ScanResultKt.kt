/*
 * Lets a layout DSL build a ScanResult and add it.
 */
@file:JvmName("ScanResultKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.scanResult(init: ScanResult.() -> Unit) {
    addSubview(ScanResult(init))
}
