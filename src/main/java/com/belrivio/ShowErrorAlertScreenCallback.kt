/*
 * When the task finishes, puts the device back on the custom screen, but only if the error screen
 * is still current. Any screen activated in the meantime is left alone, and the task's list is
 * ignored.
 */
package com.belrivio

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.manager.HS50ScreenManager
import com.belrivio.core.shared.promise.Task

class ShowErrorAlertScreenCallback(private val device: BELRIVIODevice): (Task<List<*>>) -> Unit {
    override fun invoke(task: Task<List<*>>) {
        // Switch from screen 4 to screen 2 if screen 4 is still active
        if (device.screen.currentScreen == HS50ScreenManager.SCREEN_ERROR) {
            device.screen.setScreenActive(HS50ScreenManager.SCREEN_CUSTOM)
        }
    }
}
