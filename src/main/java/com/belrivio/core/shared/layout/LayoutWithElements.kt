package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.inflater.InflatableView

interface LayoutWithElements : InflatableView {
    /**
     * Narrowed to a mutable list so callers can change the children directly.
     */
    override val subviews: MutableList<InflatableView>
}
