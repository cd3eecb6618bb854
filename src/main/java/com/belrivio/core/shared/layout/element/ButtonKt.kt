/*
 * Builds a Button from the init block and adds it to the layout.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements

fun LayoutWithElements.button(init: Button.() -> Unit) {
    addSubview(Button(init))
}
