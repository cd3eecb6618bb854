/*
 * Lets a layout builder add a charging icon configured by a lambda.
 */
@file:JvmName("ChargingIconKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.charging(init: Charging.() -> Unit) {
    addSubview(
        Charging(init)
    )
}
