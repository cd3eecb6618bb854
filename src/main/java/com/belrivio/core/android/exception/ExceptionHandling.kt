/*
 * Builds a user-facing message for a Throwable from Android string resources read through the held
 * Context. Only SoftwareUpgradeException is recognised, and the wording depends on the type of its
 * cause. Every other throwable yields null.
 */
package com.belrivio.core.android.exception

import android.content.Context
import com.belrivio.android.R
import com.belrivio.core.shared.exception.SoftwareUpgradeException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.exception.info.PlatformSpecificExceptionInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException

class ExceptionHandling(val context: Context) : PlatformSpecificExceptionInfo {
    override fun userMessage(throwable: Throwable): String? {
        return when (throwable) {
            is SoftwareUpgradeException -> {
                when (val cause = throwable.cause) {
                    is SoftwareFileUnsupportedException -> context.getString(R.string.firmware_file_invalid) + " " + context.getString(R.string.select_firmware_file)
                    is TextProtocolException -> context.getString(R.string.software_upgrade_error) + " " + context.getString(R.string.software_upgrade_error_transmit)
                    null -> context.getString(R.string.software_upgrade_error) + " " + throwable.message
                    else -> context.getString(R.string.software_upgrade_error) + " (" + throwable.cause?.userMessage() + ")"
                }
            }
            //TODO add other exceptionInfos here
            else -> null
        }
    }

}
