/*
 * Builder DSL that creates an Icon from an init block and adds it to this layout.
 */
@file:JvmName("IconKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

@ExperimentalUnsignedTypes
fun LayoutWithElements.icon(init: Icon.() -> Unit) {
    addSubview(Icon(init))
}
