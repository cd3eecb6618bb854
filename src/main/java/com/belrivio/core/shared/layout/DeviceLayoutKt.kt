/*
 * Builder extensions that create a configured DeviceLayout and add it as a child.
 */
package com.belrivio.core.shared.layout

fun BelrivioLayout.deviceLayout(init: DeviceLayout.() -> Unit) {
    addSubview(DeviceLayout(init))
}

fun DeviceLayouts.deviceLayout(init: DeviceLayout.() -> Unit) {
    addSubview(DeviceLayout(init))
}
