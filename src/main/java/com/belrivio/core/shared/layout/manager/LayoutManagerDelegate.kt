/*
 * Exposes a LayoutManager through LayoutManagerInterface by handing each property read and call to
 * the wrapped manager or its renderCycleHandler. Marking views for layout, display or update goes
 * to the render cycle handler. Events run inside a Task, and their failures come back through
 * onError, which logs them and passes them on to layoutSendDelegate when one is set.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.LayoutManagerInterface
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event

/**
 * Implementation of the [LayoutManagerInterface] that forwards all calls to the given [LayoutManager].
 */
internal class LayoutManagerDelegate(private val layoutManager: LayoutManager) : LayoutManagerInterface
{
    override val device: BELRIVIODevice
        get() = layoutManager.device

    override val isLayoutActive: Boolean
        get() = layoutManager.isVisibleLayout()

    override val useScreenName: String?
        get() = layoutManager.useScreenName

    override val renderingTask: Task<Unit>
        get() = layoutManager.renderCycleHandler.currentUpdateTask ?: layoutManager.renderCycleHandler.setNeedsUpdateAsync()

    override fun prepareView(v: View)
    {
        this.layoutManager.prepareView(v)
    }

    override fun propagateEvent(event: Event)
    {
        // events are propagated asynchronously, failures are reported through onError
        Task {
            layoutManager.propagateEvent(event)
        }.onError {
            this@LayoutManagerDelegate.onError(it)
        }
    }

    override fun onError(throwable: Throwable)
    {
        Log.d(LayoutManager.TAG, "Error while rendering layout: ${throwable.message}")
        // When layoutSendDelegate is null, the error is only logged.
        this.layoutManager.layoutSendDelegate?.onError(throwable)
    }

    override fun setNeedsLayout(v: View)
    {
        this.layoutManager.renderCycleHandler.setNeedsLayout(v)
    }

    override fun setNeedsDisplay(v: View)
    {
        this.layoutManager.renderCycleHandler.setNeedsDisplay(v)
    }

    override fun setNeedsUpdate()
    {
        this.layoutManager.renderCycleHandler.setNeedsUpdate()
    }
}
