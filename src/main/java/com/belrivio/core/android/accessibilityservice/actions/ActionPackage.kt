/*
 * Runs its sub-actions one after another, awaiting each before starting the next, and sets success
 * to true only once all of them have finished.
 */
package com.belrivio.core.android.accessibilityservice.actions

import com.belrivio.core.shared.promise.Task

class ActionPackage(private val actions: List<IAction>) : IAction {
    override var success: Boolean = false

    override fun performAction(): Task<Boolean> {
        return Task {
            for (action in actions) {
                action.performAction().await()
            }

            success = true
            return@Task success
        }
    }
}
