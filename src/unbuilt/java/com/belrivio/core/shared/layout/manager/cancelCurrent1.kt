package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.soywiz.kds.TGenPriorityQueue

// Drops every queued view from the layout queue and its lookup set.
private fun cancelCurrent1(handler:LayoutManager.RenderCycleHandler): (TGenPriorityQueue<View>) -> Unit {
    return { q ->

        q.map {

            q.remove(it)
            // Removing the view from layoutHashSet too keeps the set holding the same views as the
            // queue.
            handler.layoutHashSet.remove(it)
        }

    }
}
