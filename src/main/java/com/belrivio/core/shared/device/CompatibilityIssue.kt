package com.belrivio.core.shared.device

/**
 * Each value names a capability the connected device lacks; callers should avoid the operation it
 * names.
 */
enum class CompatibilityIssue {
    /**
     * The device does not support HID mode. You may not switch to HID mode.
     */
    HID_MODE_UNSUPPORTED,
    /**
     * The device does not support the TRIGGER_MODE_TOUCH trigger mode. You may
     * not set TRIGGER_MODE_TOUCH.
     */
    TRIGGER_MODE_TOUCH_UNSUPPORTED,
    /**
     * The device does not supports the layoutName or layout version which is
     *  necessary for this App to function.
     *  This may be because:
     *      The device cannot be updated because of a missing internet connection.
     *      The layouts have not been imported on the device.
     *      The fallbackLayout failed to update. This could happen if you are using
     *          another layout as fallback layout because devices ship with their layout.
     */
    LAYOUT_COMPATIBILITY_ISSUE
}
