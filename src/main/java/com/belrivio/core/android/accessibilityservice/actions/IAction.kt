/*
 * Actions run asynchronously through a Task and record their outcome in success.
 */
package com.belrivio.core.android.accessibilityservice.actions

import com.belrivio.core.shared.promise.Task

interface IAction {
    var success: Boolean
    fun performAction(): Task<Boolean>
}
