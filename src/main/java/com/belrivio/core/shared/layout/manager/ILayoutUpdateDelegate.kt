/*
 * Lists what a layout manager needs from its host. It covers sending element, clear and
 * screen-activation commands as Tasks, sending batched element updates, and looking up fonts by
 * name. It also receives the device, errors and events.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.layout.font.Font
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.request.SetMultipleElementsRequest

import kotlin.Unit

interface ILayoutUpdateDelegate {
	/**
	 * highPriority defaults to false and cancellationToken to null, so callers may leave both out;
	 * the element's content arrives already encoded as bytes.
	 */
	fun setElement(
		screen: Int,
		elementNumber: Int,
		type: Screen.ElementType,
		rect: Rect,
		value: ByteArray,
		highPriority: Boolean = false,
		cancellationToken: CancellationToken? = null,
	): Task<Unit>

	fun clearScreen(
		screen: Int,
		highPriority: Boolean = false,
		cancellationToken: CancellationToken? = null,
	): Task<Unit>

	fun setScreenActive(
		screenNumber: Int,
		highPriority: Boolean = false,
		cancellationToken: CancellationToken? = null,
	): Task<Unit>

	val device: BELRIVIODevice

	fun onError(throwable: Throwable)

	fun onEvent(event: Event)

	/**
	 * The result is Task<*>, so callers can wait for it to finish but get no typed value back.
	 */
	fun setMultipleElements(request: SetMultipleElementsRequest): Task<*>

	fun supportedFonts(): Task<Map<String, Font>>
}
