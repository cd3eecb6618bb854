/*
 * Lets a layout builder add a horizontal line configured by a lambda.
 */
@file:JvmName("HorizontalLineKt")

package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.horizontalLine(init: HorizontalLine.() -> Unit){
    addSubview(
        HorizontalLine(init)
    )
}
