/*
 * Supplies a builder that creates a configured Cell and adds it as a subview.
 */
@file:JvmName("CellKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements
import kotlin.jvm.JvmName

fun LayoutWithElements.cell(init: Cell.() -> Unit) {
    addSubview(Cell(init))
}
