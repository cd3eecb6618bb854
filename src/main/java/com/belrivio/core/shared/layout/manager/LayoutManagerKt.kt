/*
 * Counts how many superview steps separate an inflatable view from its root: a view with no
 * superview gets 0, and its direct child gets 1.
 */
@file:JvmName("LayoutManagerKt")

package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.inflater.InflatableView
import kotlin.jvm.JvmName

val InflatableView.hierarchyIndex: Int
    get() = if (this.superview == null) {
                0
            }
            else
            {
                1 + (this.superview?.hierarchyIndex ?: 0)
            }
