/*
 * Returns a filter that applies the given predicate after an InflatableView type check.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.inflater.InflatableView

private fun findViewInstance2(predicate: (InflatableView) -> Boolean): (InflatableView) -> Boolean {
    return { view -> view is InflatableView && predicate.invoke(view) }
}
