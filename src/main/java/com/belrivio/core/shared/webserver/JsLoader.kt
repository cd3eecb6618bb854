/*
 * Reads the classpath resource belrivio.bundle.js as UTF-8 text and throws
 * WebInvalidStateException when the class loader or the resource is absent.
 */
package com.belrivio.core.shared.webserver

import com.belrivio.core.shared.webserver.exception.WebInvalidStateException
import java.io.IOException
import kotlin.io.readBytes

object JsLoader {
    @Throws(IOException::class)
    fun loadJavascript(): String {
        this::class.java.classLoader?.getResource("belrivio.bundle.js")?.readBytes()?.let {
            return String(it, Charsets.UTF_8)
        }

        throw WebInvalidStateException("belrivio.bundle.js couldn't be loaded")
    }
}
