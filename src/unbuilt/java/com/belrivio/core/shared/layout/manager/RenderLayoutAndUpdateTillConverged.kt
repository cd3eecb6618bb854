/*
 * Runs one render cycle. After a 10 ms pause, and only while the device is connected, it sends
 * changed layout fields until layoutConverged reports true. It then awaits the screen manager
 * delegate's update and exits only if the layout is still converged or the device has
 * disconnected. Any thrown error calls setNeedsUpdate and is rethrown, and the elapsed time is
 * always logged.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.manager.LayoutManager.Companion.TAG
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.soywiz.klock.DateTime
import kotlinx.coroutines.delay

@Suppress("MagicNumber")
internal suspend fun LayoutManager.RenderCycleHandler.renderLayoutAndUpdateTillConverged( task: Task<*> ) {
    Log.d(TAG, "Task: renderLayoutAndUpdateTillConverged ${task.hashCode()}")
    val timeStart = DateTime.now()
    delay(10)

    try {
        Log.d(
            TAG,
            "Start render cycle for screen ${layoutManager.manageScreen}. Device Connected: " +
                    "${layoutManager.device.isConnected()}"
        )
        if ( layoutManager.device.isConnected() ) {

            var converged = layoutManager.layoutConverged()

            @Suppress("LoopWithTooManyJumpStatements")
            // keep looping until the layout has converged or the device is disconnected
            while (true) {
                if ( converged || !layoutManager.device.isConnected() ) {
                    val screenManager = layoutManager.screenManagerDelegate
                    // With no screen manager delegate the await is skipped, and convergence is
                    // rechecked directly.
                    screenManager?.screenWasUpdatedAsync(layoutManager)?.await()
                    converged = layoutManager.layoutConverged()
                    if ( converged || !layoutManager.device.isConnected() ) {
                        // only return if the layout is still converged after the screen update
                        break
                    }
                    // the layout changed during the screen update, so check convergence again
                    converged = layoutManager.layoutConverged()
                    continue
                }
                // Cancellation is checked only before sending changes, so a cancelled task still
                // finishes the converged branch without throwing.
                task.cancellationToken.throwIfCancel()
                Log.d(TAG, "Layout not converged. Send changes fields to screen ${layoutManager.manageScreen}")
                layoutManager.didResetLayout = false

                updateChangedLayout(task.cancellationToken).await()

                converged = layoutManager.layoutConverged()
            }
        }
    } catch ( exception: Throwable ) {
        // This runs for cancellation from throwIfCancel as well as for failures in
        // updateChangedLayout or the delegate.
        setNeedsUpdate()
        Log.d(TAG, "Got exception in render cycle")
        throw exception
    } finally {
        Log.d(TAG, "Finish render cycle for screen ${layoutManager.manageScreen} in " +
                "${DateTime.now().unixMillisLong - timeStart.unixMillisLong}ms")
    }
}
