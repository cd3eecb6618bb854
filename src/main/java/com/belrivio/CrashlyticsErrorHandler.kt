/*
 * Sends app diagnostics to Firebase Crashlytics through IErrorHandler: log lines, exceptions and
 * typed custom keys all go to one shared Crashlytics instance. Construction first sets build-time,
 * start-time and debug keys.
 */
package com.belrivio

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belrivio.core.android.platform.IErrorHandler
import com.belrivio.core.shared.platform.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class CrashlyticsErrorHandler @Throws(ParseException::class) constructor() : IErrorHandler {
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    init {
        try {
            val formatter = SimpleDateFormat("yyyyMMddHHmmss");
            // framework build time, stored as yyyyMMddHHmmss
            val date = formatter.parse("20211011112203")
            // Reformats the parsed build time in the default locale's date-time style, matching
            // the start-time key.
            val dateAsString = SimpleDateFormat.getDateTimeInstance().format(date)

            setString("framework-buildTime", dateAsString)
            setString("app-startTime", SimpleDateFormat.getDateTimeInstance().format(Date()))
            setBool("framework-isDebug", false)
        } catch (re: RuntimeException) {
            // A setup failure is only logged, so construction still completes, just without those
            // keys.
            Log.e("CrashlyticsErrorHandler", "Error initializing Crashlytics", re)
        }
    }

    /**
     * Tag and message are joined with no separator, so "Net" and "timeout" log as "Nettimeout".
     */
    override fun log(tag: String, msg: String) = crashlytics.log(tag + msg)
    override fun logException(t: Throwable) = crashlytics.recordException(t)
    override fun setBool(key: String, value: Boolean) = crashlytics.setCustomKey(key, value)

    override fun setInt(key: String, value: Int) = crashlytics.setCustomKey(key, value)
    override fun setString(key: String, value: String) = crashlytics.setCustomKey(key, value)
}
