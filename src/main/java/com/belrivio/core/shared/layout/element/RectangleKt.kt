/*
 * Builder DSL that creates a Rectangle from an init block and adds it to this layout.
 */
@file:JvmName("RectangleKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

@ExperimentalUnsignedTypes
fun LayoutWithElements.rectangle(init: Rectangle.() -> Unit) {
    addSubview(Rectangle(init))
}
