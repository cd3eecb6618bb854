/*
 * Lets layout builder code add a configured BatteryPercent cell as a subview.
 */
@file:JvmName("BatteryPercentKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.batteryPercent(init: BatteryPercent.() -> Unit) = addSubview(BatteryPercent(init))
