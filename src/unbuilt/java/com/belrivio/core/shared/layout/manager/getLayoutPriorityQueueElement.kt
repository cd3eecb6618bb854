/*
 * Pops the head view of the layout queue and drops it from the handler's layoutHashSet, so the
 * queue and the set stay in step.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.soywiz.kds.TGenPriorityQueue

private suspend fun getLayoutPriorityQueueElement(
    handler:LayoutManager.RenderCycleHandler,queue: TGenPriorityQueue<View>): View? {
    // An empty queue yields null without calling removeHead.
    return if (queue.size > 0) {

        val head: View = queue.removeHead()
        handler.layoutHashSet.remove(head)

        head

    } else null
}
