/*
 * Matches a view only when it is a View whose name equals the entry's key; the entry's value is
 * never read.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.inflater.InflatableView

internal class ViewNameFilter(private val info: Map.Entry<String, Any?>): (InflatableView) -> Boolean
{
    override fun invoke(view: InflatableView): Boolean
    {
        return (view is View) && view.name == info.key
    }
}
