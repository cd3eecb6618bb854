/*
 * When the task finishes, puts the device back on the custom screen, but only if the success
 * screen is still current. Any screen activated in the meantime is left alone, and the task's list
 * is ignored.
 */
package com.belrivio

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.manager.HS50ScreenManager
import com.belrivio.core.shared.promise.Task

class ShowSuccessAlertScreenCallback(private val device: BELRIVIODevice): (Task<List<*>>) -> Unit {
    override fun invoke(task: Task<List<*>>) {
        // Switch from screen 3 to screen 2 if screen 3 is still active
        if (device.screen.currentScreen == HS50ScreenManager.SCREEN_SUCCESS) {
            device.screen.setScreenActive(HS50ScreenManager.SCREEN_CUSTOM)
        }
    }
}
