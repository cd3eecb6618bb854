/*
 * Host platforms that an AnalyticsInterface reports through its operatingSystem property.
 */
package com.belrivio.core.shared.platform

enum class OperatingSystem {
    UNKNOWN,
    WINDOWS_JVM,
    WINDOWS_NATIVE,
    ANDROID
}
