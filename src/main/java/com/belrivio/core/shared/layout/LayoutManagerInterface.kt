/*
 * Contract between a layout manager and its views: device, rendering task, screen choice, and
 * hooks for error reports and redraw requests.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event

interface LayoutManagerInterface {
    val device: BELRIVIODevice
    val renderingTask: Task<Unit>
    val isLayoutActive: Boolean
    /**
     * DeviceLayout shows the screen with this name when one exists.
     */
    val useScreenName: String?
    fun onError(error: Throwable)
    fun prepareView(view: View)
    fun propagateEvent(event: Event)
    fun setNeedsDisplay(view: View)
    fun setNeedsLayout(view: View)
    fun setNeedsUpdate()
}
