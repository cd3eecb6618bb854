package com.belrivio.core.android.accessibilityservice.actions

import android.view.accessibility.AccessibilityNodeInfo.FOCUS_INPUT

import com.belrivio.core.android.accessibilityservice.AccessibilityException
import com.belrivio.core.android.accessibilityservice.BelrivioViewManager
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task

import kotlinx.coroutines.delay

class SelectFieldAction: IAction {

    override var success = false

    override fun performAction(): Task<Boolean> {
        return Task {
            val textField = BelrivioViewManager.getNextEditText()
            // A missing next field and a refused focus both count as failure and throw.
            success = textField?.performAction(FOCUS_INPUT) == true

            if(!success) {
                Log.e("BelrivioService", "Action failed: ${this@SelectFieldAction.javaClass}\nTried to select field: $textField")
                throw AccessibilityException("Could not select next Field")
            }
            // Short pause after focusing, so the focus change can settle before the task resolves
            // true.
            delay(50)
            return@Task success
        }
    }
}
