/*
 * Completion callback for a connect task: it logs that the task finished and hands the task,
 * whatever its outcome, to the activity's handleConnectTaskResult.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import kotlin.jvm.internal.Lambda

internal class RestoreStateConnectTaskHandler(
    private val address: BluetoothDeviceMacAddress,
    private val activity: DeviceConnectActivity
) :
    Lambda<Unit>(1), Function1<Task<BELRIVIODevice>, Unit> {
    override fun invoke(task: Task<BELRIVIODevice>) {
        Log.d("ConnectFactory", "Completed ConnectTask")
        activity.handleConnectTaskResult(task)
    }
}
