/*
 * Queues a view for layout at most once, using layoutHashSet under the queue lock, and requests an
 * update even for duplicates.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View

internal suspend fun LayoutManager.RenderCycleHandler.setNeedsLayout( view: View ) {
    layoutPriorityQueue.withLockAsync { layoutQueue ->
        if ( !layoutHashSet.contains( view ) ) {
            layoutHashSet.add( view )
            layoutQueue.add( view )
        }
        setNeedsUpdate()
    }
}
