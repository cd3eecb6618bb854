/*
 * Marks the manager attached and cancels any running update, then, under the rendering lock,
 * resets the current layout, fits it to the screen frame and requests a new update.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.platform.Log

private suspend fun LayoutManager.didAttach() {
    isAttached = true

    // Logs 0 when no update task exists.
    val currentRenderTask = renderCycleHandler.currentUpdateTask?.hashCode() ?: 0
    Log.d(LayoutManager.TAG, "Attach layout $currentRenderTask")

    renderCycleHandler.cancelCurrent()

    renderCycleHandler.withRenderingLock {
        val currentRenderTask = renderCycleHandler.currentUpdateTask?.hashCode() ?: 0
        Log.d(LayoutManager.TAG, "In attach rendering lock $currentRenderTask")

        resetLayout()
        currentLayout?.didAttach()
        // Without screen frame info, no new frame is set on the layout.
        device.screenInfo?.frame?.let { currentLayout?.setFrame(it) }
        currentLayout?.setNeedsLayout()

        setNeedsUpdate()
    }
}
