/*
 * Starts or joins a layout update. While detached it returns at once. Otherwise, under
 * currentUpdateMutex, it starts renderLayoutAndUpdateTillConverged only when no unfinished,
 * uncancelled task exists, and then awaits whichever task is current, so concurrent callers share
 * one running update.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import kotlinx.coroutines.sync.withLock

private suspend fun LayoutManager.RenderCycleHandler.setNeedsUpdateAsync(
    task: Task<Unit>
) {
    Log.d(LayoutManager.TAG, "setNeedsUpdateAsync Task: ${task.hashCode()}")
    if (!layoutManager.isAttached) {
        Log.d(
            LayoutManager.TAG,
            "No sending due to Screen not attached for LayoutManager. (Delegate set: ${layoutManager.screenManagerDelegate != null})"
        )
        return
    }

    // Records whether this call started the task, so only the caller that started it logs
    // completion.
    var updated = false
    currentUpdateMutex.withLock {
        val currentUpdate = currentUpdateTask
        if (currentUpdate == null || currentUpdate.isComplete() || currentUpdate.cancelled) {
            updated = true
            Log.d(LayoutManager.TAG, "Start update task for LayoutManager on screen ${layoutManager.manageScreen}")
            currentUpdateTask = renderLayoutAndUpdateTillConverged()
        } else {
            Log.d(LayoutManager.TAG, "Task already running for LayoutManager on screen ${layoutManager.manageScreen}")
        }
    }
    // Read outside the mutex, so it awaits whatever task is current at that moment.
    currentUpdateTask?.await()
    if(updated) {
        Log.d(LayoutManager.TAG, "Finished update task for LayoutManager on screen ${layoutManager.manageScreen}")
    }
}
