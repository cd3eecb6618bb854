/*
 * Extension that builds a DeviceLayouts container from a block and adds it to a BelrivioLayout.
 */
package com.belrivio.core.shared.layout

fun BelrivioLayout.deviceLayouts(init: DeviceLayouts.() -> Unit) = addSubview(DeviceLayouts(init))
