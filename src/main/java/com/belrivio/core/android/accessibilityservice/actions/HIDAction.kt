/*
 * Sends a single character as a keystroke through a BELRIVIOHidDeviceImpl's sendHID; ActionCreator
 * routes the characters listed in the companion array here.
 */
package com.belrivio.core.android.accessibilityservice.actions

import com.belrivio.core.android.accessibilityservice.AccessibilityException
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task

class HIDAction(
    private val device: BELRIVIODevice,
    private val character: Char): IAction {

    override var success: Boolean = false

    companion object {
        val characters = charArrayOf()
    }

    override fun performAction(): Task<Boolean> {
        return Task {
            // A device of any other type fails before anything is sent.
            if (device !is BELRIVIOHidDeviceImpl) {
                throw AccessibilityException("No HID Connection available")
            }

            try {
                device.sendHID(character).await()
                success = true
            } catch (e: Throwable) {
                // Any failure during sending is rethrown as an AccessibilityException that keeps
                // the original cause.
                throw (AccessibilityException("HID Action failed. Maybe HID is disabled?", e))
            }

            return@Task success
        }
    }
}
