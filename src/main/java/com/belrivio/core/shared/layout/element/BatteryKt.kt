/*
 * Lets layout builder code add a configured Battery as a subview.
 */
@file:JvmName("BatteryKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.battery(init: Battery.() -> Unit) = addSubview(Battery(init))
