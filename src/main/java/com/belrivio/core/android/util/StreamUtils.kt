package com.belrivio.core.android.util

import java.io.InputStream

object StreamUtils {
    /**
     * Reads the whole stream as UTF-8; an empty stream gives "". The stream is not closed.
     */
    @JvmStatic
    fun convertStreamToString(inputStream: InputStream): String {
        return inputStream.readBytes().toString(Charsets.UTF_8)
    }
}
