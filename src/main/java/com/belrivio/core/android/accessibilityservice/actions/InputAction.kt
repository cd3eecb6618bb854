package com.belrivio.core.android.accessibilityservice.actions

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_PASTE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_SELECTION
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT

import com.belrivio.core.android.accessibilityservice.AccessibilityException
import com.belrivio.core.android.accessibilityservice.InputException
import com.belrivio.core.android.accessibilityservice.BelrivioAccessibilityService
import com.belrivio.core.android.accessibilityservice.BelrivioViewManager
import com.belrivio.core.android.accessibilityservice.util.refreshAndDelayOrThrow
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task

import kotlinx.coroutines.delay

/**
 * Puts text into the given node, or into the focused or first edit text when node is null; a
 * failed input makes the Task throw instead of resolving false.
 */
class InputAction(private val node: AccessibilityNodeInfo?,
                  private val text: String): IAction {

    override var success = false
    private var clipboardManager: ClipboardManager? = BelrivioAccessibilityService.clipboardManager


    override fun performAction(): Task<Boolean> {
        return Task {
            success = inputText(text)

            if(!success) {
                throw AccessibilityException("Could not input text into field")
            }
            return@Task success
        }
    }

    private suspend fun inputText(text: String): Boolean {
        val textField = node ?: BelrivioViewManager.getFocusedOrFirstEditText()

        // && binds before ||, so an invisible field passes only when its id is
        // "BELRIVIO-INPUT-ELEMENT"; a null field always throws.
        if(textField == null || !textField.isVisibleToUser && textField.viewIdResourceName != "BELRIVIO-INPUT-ELEMENT") {
            throw AccessibilityException("Cursor set?")
        }

        textField.refreshAndDelayOrThrow()

        // SET_TEXT is tried first; the clipboard is touched only when it fails.
        var successAction = setText(textField, text)
        handleSuccessData("ACTION_SET_TEXT", textField, text, successAction)
        if (successAction) return true

        successAction = pasteText(textField, text)
        handleSuccessData("ACTION_PASTE", textField, text, successAction)

        return successAction
    }

    private fun setText(node: AccessibilityNodeInfo, text: String): Boolean {
        try {
            val arguments = Bundle()
            arguments.putString(
                ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, getNewText(node, text)
            )

            // Cursor lands after the inserted text, e.g. "abcd" with cursor at 2 and text "xy"
            // gives "abxycd" with the cursor at 4.
            val textSelection = if(node.textSelectionEnd >= 0) {
                node.textSelectionEnd + text.length // Move cursor behind text.
            } else {
                text.length  // No cursor position known
            }
            val successAction = node.performAction(ACTION_SET_TEXT, arguments)

            if(successAction) {
                setCursor(node, textSelection)
            }
            return successAction;
        } catch (t: Throwable) {
            handleInputException("ERROR ACTION_SET_TEXT", text, node, t)
            Log.e("BelrivioService", "Catched " + t.message + " at SET_TEXT", t)
        }
        return false
    }

    private fun getNewText(node: AccessibilityNodeInfo, text: String): String {
        var newText = text
        // A null text or a visible hint counts as an empty field, so the hint is never merged into
        // the input.
        if(node.text == null || (Build.VERSION.SDK_INT > 26 && node.isShowingHintText)) { // Hint text is ignored.
           return newText // Input into empty field.
        }
        // Replaces the selection with text, or inserts it at a collapsed cursor. Blank content or
        // an unknown cursor makes text replace the whole content.
        if(!node.text.isBlank() && node.textSelectionStart >= 0 && node.textSelectionEnd >= 0) {
            newText = //Text before cursor position                                                                    //Text after cursor position
                node.text.subSequence(0, node.textSelectionStart).toString() + text + node.text.subSequence(node.textSelectionEnd, node.text.length)
        }
        return newText
    }

    private fun setCursor(node: AccessibilityNodeInfo, textSelection: Int) {
        val arguments = Bundle()
        arguments.putInt(ACTION_ARGUMENT_SELECTION_START_INT, textSelection)
        arguments.putInt(ACTION_ARGUMENT_SELECTION_END_INT, textSelection)
        node.performAction(ACTION_SET_SELECTION, arguments)
    }

    private suspend fun pasteText(node: AccessibilityNodeInfo, text: String): Boolean {
        var successAction = false
        var clip: ClipData? = null

        try {
            // The current clip is kept so the clipboard can be restored after pasting.
            if (clipboardManager?.hasPrimaryClip() == true) {
                clip = clipboardManager?.primaryClip
            }

            // Put the text on the clipboard and paste it
            val newClip: ClipData = ClipData.newPlainText("Scanned Text", text)
            clipboardManager?.setPrimaryClip(newClip)
            successAction = node.performAction(ACTION_PASTE)

            if(clip != null) {
                // Waits 100 ms so the paste can read the new clip before the previous one is
                // restored. If the clipboard held nothing before, the scanned text stays on it.
                delay(100)
                clipboardManager?.setPrimaryClip(clip)
            }
        } catch (t: Throwable) {
            handleInputException("ERROR ACTION_PASTE", text, node, t)
            return false
        }
        return successAction
    }

    private fun handleSuccessData(action: String, node: AccessibilityNodeInfo, text: String, successAction: Boolean) {
        Log.i("BelrivioService", "$action: Trying to input $text into ${node.className} with text ${node.text}; SuccessAction?: $successAction; ")
        if (!successAction) {
            handleInputException("FAILURE $action", text, node)
        }
    }

    /**
     * The caught throwable, if any, is reported on its own before the InputException that carries
     * title, text and node.
     */
    private fun handleInputException(title: String, text: String, nodeInfo: AccessibilityNodeInfo?, t:Throwable? = null) {
        t?.let {
            Platform.analytics.handleError(t)
        }
        Platform.analytics.handleError(InputException(title, text, nodeInfo))
    }
}
