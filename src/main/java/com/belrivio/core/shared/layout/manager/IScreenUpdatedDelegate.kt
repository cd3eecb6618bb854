/*
 * Lets a LayoutManager ask whether its screen is active and report finished updates
 * asynchronously.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.promise.Task

import kotlin.Unit

interface IScreenUpdatedDelegate {
	fun isScreenActive(layoutManager: LayoutManager): Boolean
	fun screenWasUpdatedAsync(layoutManager: LayoutManager): Task<Unit>
}
