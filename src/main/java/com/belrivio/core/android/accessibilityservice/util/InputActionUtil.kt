/*
 * Refreshes an accessibility node's cached state, throwing AccessibilityException when the refresh
 * fails.
 */
package com.belrivio.core.android.accessibilityservice.util

import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.android.accessibilityservice.AccessibilityException
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds

suspend fun AccessibilityNodeInfo.refreshAndDelayOrThrow(delay: TimeSpan = 66.milliseconds) {
    if (!refresh()) {
        throw AccessibilityException("Cursor set?")
    }
    // Reached only after a successful refresh; the TimeSpan is waited out as whole milliseconds.
    kotlinx.coroutines.delay(delay.millisecondsLong)
}
