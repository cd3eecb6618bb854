package com.belrivio.core.android.accessibilityservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import com.belrivio.core.android.accessibilityservice.actions.ActionPackage
import com.belrivio.core.android.accessibilityservice.actions.IAction
import com.belrivio.core.android.exception.handle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * An ActionQueue which performs Actions out of the queue. It works like a normal FIFO queue, so try to interpret Actions in the correct order.
 * It uses internal a [SendChannel] and a [ReceiveChannel] which are bounded to 0. That means, that the send call in [addActionPackage]
 * will be blocked until the Receiver has received the action. It makes sure, that you always just send an [ActionPackage] for the queue, when you handle the last one completely.
 */
class ActionQueue(val service: BelrivioAccessibilityService) : BroadcastReceiver() {
    /**
     * The [Job] which performs the queued [IAction]s as a coroutine.
     * Starting a new processing run cancels the previous [Job].
     */
    private var actionJob: Job? = null
    /**
     * Represents an [IAction], which is currently not performed because the device was locked. When the device is available again, it will be executed as next [IAction].
     */
    var postponedAction: IAction? = null
    /**
     * The Queue itself for [ActionPackage]s. Use the **suspended** method [addActionPackage] to put [ActionPackage]s into it.
     * Using [Channels] for the queue gives the possibility to change the inner "behaviour" of the queue.
     * The [Channel] itself is bounded to 0 to make the queue work like a blocking queue, which will just have one [ActionPackage]. It makes the calling of [addActionPackage] blocking.
     */
    var actionQueue: Channel<ActionPackage> = Channel(Channel.RENDEZVOUS)

    private var powerManager: PowerManager? = null

    init {
        // Set before performActions starts the loop, which checks the lock state through it.
        powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        performActions()
    }

    /**
     * Each broadcast restarts processing, which first retries postponedAction.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        performActions()
    }

    private fun performActions(){
        // Cancelling the previous job leaves only one loop consuming the channel, even if the old
        // one was suspended in receive.
        actionJob?.cancel()
        actionJob = GlobalScope.launch {
            // wait half a second before processing
            delay(500)

            while (true) {
                // While locked the loop ends and stays stopped until the next broadcast restarts
                // it.
                if (isDeviceLocked()) {
                    BelrivioLayoutManager.setScreenLockedLayout()
                    return@launch
                }
                // A postponed action always runs before anything new is taken from the channel.
                var action = postponedAction
                if (action != null) {
                    postponedAction = null
                } else {
                    action = actionQueue.receive()
                }
                try {
                    // receive may wait a long time, so the lock is checked again; the action is
                    // kept and the next iteration's check ends the loop.
                    if (isDeviceLocked()) {
                        postponedAction = action
                        continue
                    }
                    // Waiting for completion keeps packages strictly one after another.
                    action.performAction().await()
                    BelrivioLayoutManager.setScanSuccessLayout()
                } catch (e: AccessibilityException) {
                    // failures while reporting must not stop the queue
                    try {
                        handle(e)
                        BelrivioLayoutManager.setErrorLayout(e)
                    } catch (e2: Throwable) {
                        handle(e2)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    try {
                        // GlobalScope.launch runs off the main thread, but a Toast has to be shown
                        // on it.
                        HandlerUtils.runOnUiThread { Toast.makeText(service, "An unknown Error occured", Toast.LENGTH_LONG).show() }
                        val exc = CriticalAccessibilityException("Unknown Error", e) // todo handle this error correctly
                        BelrivioLayoutManager.setErrorLayout(exc)
                        handle(exc)
                    } catch (e2: Throwable) {
                        handle(e2)
                    }
                }
            }
        }
    }

    fun isDeviceLocked(): Boolean {
        // A non-interactive screen counts as locked; without a PowerManager the device never
        // counts as locked.
        return powerManager?.isInteractive == false
    }

    /**
     * Adds an [ActionPackage] to the [actionQueue] channel. The [ActionPackage] will be handled completely before the next one will be taken.
     * @param actionPackage the [ActionPackage] to add.
     */
    internal suspend fun addActionPackage(actionPackage: ActionPackage){
        // Rendezvous channel: suspends until the loop receives the package, so it also waits while
        // the loop is stopped.
        actionQueue.send(actionPackage)
    }
}
