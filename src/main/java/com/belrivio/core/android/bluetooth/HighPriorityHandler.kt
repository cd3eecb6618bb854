package com.belrivio.core.android.bluetooth

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.belrivio.core.shared.platform.Platform

/**
 * Handles blacklisting and whitelisting certain advanced bluetooth functions
 * of devices. Some devices support operating the Bluetooth LE with high
 * priority connection modes, others do not.
 */
class HighPriorityHandler(context: Context) {

    /**
     * Both keys live in the default shared preferences, so their values survive app restarts.
     */
    companion object {
        /**
         * Preference key: high priority mode is disabled
         */
        const val HIGH_PRIORITY_KEY = "com.belrivio.core.android.ble.highpriority_disabled"

        /**
         * Preference key: high priority mode was disabled automatically
         */
        const val HIGH_PRIORITY_AUTO_KEY = "com.belrivio.core.android.ble.highpriority_disabled_auto"
    }

    /**
     * The application context is used so the handler does not keep the passed-in context alive.
     */
    private val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /**
     * Blacklist of device models, for which High Priority Mode will not be used
     */
    private val highPriorityBlacklist =
        hashSetOf("VTR-L09", "VTR-AL00",
                "VTR-L29",
                "VTR-TL00",
                "SM-G930F",
                "SM-G930X",
                "SM-G930W8",
                "SM-G930K",
                "SM-G930L",
                "SM-G930S",
                "SM-G930R7",
                "SAMSUNG-SM-G930AZ",
                "SAMSUNG-SM-G930A",
                "SM-G930VC",
                "SM-G9300",
                "SM-G9308",
                "SM-G930R6",
                "SM-G930T1",
                "SM-G930P",
                "SM-G930VL",
                "SM-G930T",
                "SM-G930U",
                "SM-G930R4",
                "SM-G930V",
                "SAMSUNG-SM-G891A",
                "SC-02H",
                "SCV33",
                "SCV33",
                "SM-G935W8",
                "SM-G935K",
                "SM-G935S",
                "SAMSUNG-SM-G935A",
                "SM-G935VC",
                "SM-G935P",
                "SM-G935T",
                "SM-G935R4",
                "SM-G935V",
                "SM-G935F",
                "SM-G935L",
                "SM-G9350",
                "SM-G935U",
                "SM-G935F",
                "T08",
                "T07",
                "T06",
                "Lenovo TB-X605F",
                "PLK-AL10",
                "PLK-CL00",
                "PLK-L01",
                "PLK-TL00",
                "PLK-TL01H",
                "PLK-UL00",
                "AUM-AL00",
                "AUM-AL20",
                "AUM-L29",
                "AUM-L33",
                "AUM-TL00",
                "AUM-TL20",
                "DUA-L22",
                "AUM-L41",
                "LND-AL30",
                "LND-AL40",
                "LND-L29",
                "LND-TL30",
                "LND-TL40",
                "DRA-LX5",
                "DUA-AL00",
                "DUA-L22",
                "DUA-LX3",
                "BND-L31",
                "BND-L24",
                "BND-L21",
                "ATH-AL00",
                "ATH-CL00",
                "FRD-L19",
                "FRD-AL10", "FRD-DL00", "FRD-AL00", "FRD-L04", "FRD-L09",
                "FRD-L14", "FRD-L24", "FRD-TL00",
                "PRA-LX1", "DUK-L09", "VEN-L22",
                "JAT-AL00", "JAT-L29",
                "JAT-L41", "JAT-LX1",
                "JAT-LX3", "BKK-L21",
                "JSN-L21", "JSN-L22", "JSN-L23", "ARE-L22HN", "JSN-L42",
                "EML-L29", "EML-TL00", "EML-L09",
                "EML-AL00",
                "TC20")

    /**
     * Whitelist of device models, for which High Priority Mode will be used,
     * unless they are also in the blacklist
     */
    private val highPriorityWhitelist =
        hashSetOf("SM-A320FL", "SM-A320F", "SM-A320Y", "SM-A320X",
                "SM-G960F", "SM-G960N", "SM-G9600", "SM-G9608", "SM-G960W", "SM-G960U", "SM-G960U1",
                "WAS-L03T", "WAS-LX1", "WAS-LX1A", "WAS-LX2", "WAS-LX2J", "WAS-LX3")

    /**
     * Returns whether the automatic disabling code has kicked in.
     */
    val isHighPriorityDisabledAutomatically: Boolean get() = sharedPreferences.getBoolean(HIGH_PRIORITY_AUTO_KEY, false)

    /**
     * Re-enable the usage of the High Priority Mode.
     */
    fun reenableHighPriority() = sharedPreferences.edit().putBoolean(HIGH_PRIORITY_KEY, false).apply()

    /**
     * Returns whether the model supports the high priority (command) mode.
     */
    fun shouldSupportHighPriority() = (highPriorityWhitelist.contains(Build.MODEL) && !highPriorityBlacklist.contains(Build.MODEL)) ||
            (!highPriorityBlacklist.contains(Build.MODEL) &&
                    !sharedPreferences.getBoolean(HIGH_PRIORITY_KEY, true))

    /**
     * Returns whether the app allows to change the high priority mode.
     */
    @SuppressLint("SimplifiableIfStatement")
    fun canChangeHighPriorityMode(): Boolean {
        // Whitelisted models always use high priority and blacklisted models never do, so only
        // other models have a changeable setting.
        if (highPriorityWhitelist.contains(Build.MODEL)) return false

        // This also covers a model in both lists, which shouldSupportHighPriority treats as
        // unsupported.
        if (highPriorityBlacklist.contains(Build.MODEL)) return false

        // For these models shouldSupportHighPriority follows HIGH_PRIORITY_KEY. An unset key reads
        // as true (disabled), so high priority stays off until reenableHighPriority stores false.
        return true
    }

    /**
     * Disable the high priority mode for this device. This saves it to a
     * shared preference file, so it can also be restored on a later run.
     */
    fun markHighPriorityNotSupported() = sharedPreferences.edit().putBoolean(HIGH_PRIORITY_KEY, true).apply()

    /**
     * Marks the high priority mode as not supported and saves that state.
     * Additionally, flags that we disabled it automatically, and collects
     * data about the current device model.
     */
    fun markHighPriorityNotSupportedDueToConnectErrors() {
        // Two separate apply() calls, so the two flags are not written atomically.
        // reenableHighPriority clears only HIGH_PRIORITY_KEY, so
        // isHighPriorityDisabledAutomatically stays true after re-enabling.
        markHighPriorityNotSupported()
        sharedPreferences.edit().putBoolean(HIGH_PRIORITY_AUTO_KEY, true).apply()
        // The event carries only the device model string.
        Platform.analytics.trackEvent("BLE_DISCONNECTED_BLACKLISTED", hashMapOf("model" to Build.MODEL))
    }
}
