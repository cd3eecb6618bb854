/*
 * Casts both views to InflatableView and compares their hierarchyIndex, so smaller indices sort
 * first.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.inflater.InflatableView

// Orders views by their position in the view hierarchy.
object RenderCycleComparator : Comparator<View> {
    override fun compare(a: View, b: View): Int {
        // Both casts throw ClassCastException for any view that is not an InflatableView, and
        // equal indices give 0.
        if ((a as InflatableView).hierarchyIndex == (b as InflatableView).hierarchyIndex) return 0

        return when {
            // For indices 5 and 3 this returns 1, and for 3 and 5 it returns -1.
            a.hierarchyIndex > b.hierarchyIndex -> 1
            else -> -1
        }
    }
}
