/*
 * Builds an exception message from a title, text and optional accessibility node each time the
 * message is read.
 */
package com.belrivio.core.android.accessibilityservice

import android.view.accessibility.AccessibilityNodeInfo

class InputException(private val title: String, private val text: String, private val nodeInfo: AccessibilityNodeInfo?): Exception(){
    override val message: String?
        get() = getExceptionMessage()

    private fun getExceptionMessage(): String{
        // A null node appears as "null".
        return "Title: $title, Text: $text, Node: $nodeInfo"
    }
}
