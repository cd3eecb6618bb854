/*
 * Runs one render-and-send pass: under renderingMutex it updates z-indexes and renders the layout,
 * then its elements. After releasing the lock it sends all canvas updates and awaits them. A
 * cancelled token throws before rendering or before sending.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.soywiz.klock.DateTime
import kotlinx.coroutines.sync.withLock

private suspend fun LayoutManager.RenderCycleHandler.updateChangedLayout(
    cancellationToken: CancellationToken?
) {
    // Taken before locking, so logged times include the wait for the lock.
    val startDate = DateTime.now()
    renderingMutex.withLock {
        // Checked once the lock is held, so a cancellation during the wait stops rendering.
        cancellationToken?.throwIfCancel()

        val layout = layoutManager.currentLayout
        // With no current layout, z-indexes are computed from an empty BelrivioLayout.
        updateZIndexes(layout ?: BelrivioLayout())

        renderLayout(cancellationToken)
        renderElements(cancellationToken)
    }
    // Sending happens outside the rendering lock
    Log.d(LayoutManager.TAG, "updateChangedLayout: Finished RENDERING in ${DateTime.now().unixMillisLong - startDate.unixMillisLong}ms; Sending now...")
    cancellationToken?.throwIfCancel()
    layoutManager.canvasScreen.sendAllUpdates(cancellationToken).await()
    Log.d(LayoutManager.TAG, "updateChangedLayout: Finished in ${DateTime.now().unixMillisLong - startDate.unixMillisLong}ms; DidConverge? ${layoutManager.layoutConverged()}")
}
