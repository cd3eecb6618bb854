/*
 * Wraps a predicate into an element filter that accepts InflatableView elements the predicate
 * approves.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.inflater.InflatableView

private fun findViewFilter(predicate: (InflatableView) -> Boolean): (element: InflatableView) -> Boolean {
    return { it is InflatableView && predicate(it) }
}
