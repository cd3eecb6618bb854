/*
 * Wraps a predicate as a function object that returns true only when that predicate accepts the
 * view.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.inflater.InflatableView

internal class PredicateInstanceFilter(private val predicate: (InflatableView) -> Boolean): (InflatableView) -> Boolean
{
    override fun invoke(view: InflatableView): Boolean
    {
        return view is InflatableView && predicate(view)
    }
}
