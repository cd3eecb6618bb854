/*
 * Queues a view for rendering at most once, using renderingHashSet under the queue lock, and
 * requests an update even for duplicates.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View

internal suspend fun LayoutManager.RenderCycleHandler.setNeedsDisplay( view: View ) {
    renderingPriorityQueue.withLockAsync { renderingQueue ->
        if ( !renderingHashSet.contains( view ) ) {
            renderingHashSet.add( view )
            renderingQueue.add( view )
        }
        setNeedsUpdate()
    }
}
