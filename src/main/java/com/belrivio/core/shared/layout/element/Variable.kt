/*
 * Adds no behaviour to Cell; its companion registers it with the inflater factory under the name
 * Variable, and the three constructors pass straight through to Cell's, applying the init block
 * last.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.LayoutWithElements
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.soywiz.korio.annotations.Keep

@Keep
class Variable : Cell {
    constructor()

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(
        attributes, subviews, value
    )

    constructor(init: Variable.() -> Unit) : super() {
        init(this)
    }

    companion object {
        init {
            ElementFactory.registerClass(Variable::class.simpleName!!, ::Variable)
        }
    }
}

fun LayoutWithElements.variable(init: Variable.() -> Unit) {
    addSubview(Variable(init))
}
