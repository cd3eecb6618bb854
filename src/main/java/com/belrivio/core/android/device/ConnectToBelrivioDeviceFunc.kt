/*
 * Starts a connect attempt for the activity. Under connectMutex it cancels any previous task,
 * clears the found-device flag and stores a new task from currentConnectFunc. It then awaits that
 * task and passes the finished task to handleConnectTaskResult.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import kotlinx.coroutines.sync.withLock

internal class ConnectToBelrivioDeviceFunc(private val activity: DeviceConnectActivity): () -> Unit {

    override fun invoke() {

        var connectLayoutDelayTask: Task<Unit>? = null
        Task {

            // Cancel and replace happen as one step under the lock, so two overlapping calls
            // cannot both create a task and leave one uncancelled.
            val connectTask = activity.connectMutex.withLock {
                activity.connectTask?.cancel()
                activity.didFindDeviceBinding = false
                activity.connectTask = activity.currentConnectFunc!!.invoke()
                Log.d(TAG, "ConnectTask created")
                activity.connectTask!!
            }

            // Show connect dialog in a short period of time, in case we have to display it
            connectLayoutDelayTask = Task.sleep(200).onSuccess { activity.showConnectLayout() }
            Log.d(TAG, "Awaiting connectTask...")
            connectTask.await()
        }.onComplete {
            // If the connection finishes within 200 ms, this cancels the connect layout before it
            // ever appears.
            connectLayoutDelayTask?.cancel()
            Log.d(TAG, "Completed ConnectTask")
            activity.handleConnectTaskResult(it)
        }
    }

    companion object {
        private val TAG = "ConnectFactory"
    }
}
